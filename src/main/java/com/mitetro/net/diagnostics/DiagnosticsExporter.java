/*
 * Writes a diagnostics ZIP archive to a caller-supplied stream, holding a state summary built from
 * build info and AppRepository counters plus a fixed notice entry. The shared INSTANCE keeps no
 * state, and write adds each entry through put in turn.
 */
package com.mitetro.net.diagnostics;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AppRepository;
import unnamed.Closeables;

public final class DiagnosticsExporter {
    public static final DiagnosticsExporter INSTANCE = new DiagnosticsExporter();

    private DiagnosticsExporter() {}

    public final void write(Context ctx, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        try {
            // Each counter is read with its own get() call while the text is built, so the values
            // are taken one after another and are not one consistent snapshot.
            put(zip, "state.txt", "appVersion=1.0\nandroid="+Build.VERSION.SDK_INT+"\ndevice="+Build.MANUFACTURER+" "+Build.MODEL+"\nserviceState="+AppRepository.serviceState+"\nnetwork="+AppRepository.network+"\nallowedFlows="+AppRepository.allowedFlows.get()+"\nblockedFlows="+AppRepository.blockedFlows.get()+"\nicmpV4Observed="+AppRepository.icmpV4Observed.get()+"\nicmpV6Observed="+AppRepository.icmpV6Observed.get()+"\nicmpBlocked="+AppRepository.icmpBlocked.get()+"\n");
            put(zip, "notice.txt", "Raw connection history, domains, IPs and packet payloads are intentionally excluded.\n");
        } catch (Throwable e) {
            // Close the archive on failure, keeping the original error as the one thrown.
            try {
                throw e;
            } finally {
                Closeables.closeWithCause(zip, e);
            }
        }
        // Closing here, only on success, finishes the archive and also closes the caller's stream,
        // since ZipOutputStream closes what it wraps.
        zip.close();
    }

    /**
     * Adds one entry holding content encoded as UTF-8. The entry is closed before the
     * next one starts.
     */
    private final void put(ZipOutputStream zip, String name, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
