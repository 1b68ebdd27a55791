/*
 * Checks that DiagnosticsExporter writes a zip with exactly two entries. state.txt holds the
 * service state and AppRepository's five counters as key=value lines in a fixed order. notice.txt
 * starts with a fixed sentence.
 */
package com.mitetro.net.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.AppRepository;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsExporterTest {
    @Test
    public void writesStateAndNoticeIntoZip() throws Exception {
        AppRepository.allowedFlows.set(5);
        AppRepository.blockedFlows.set(3);
        AppRepository.icmpV4Observed.set(2);
        AppRepository.icmpV6Observed.set(1);
        AppRepository.icmpBlocked.set(3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The application context and an in-memory stream are all the exporter needs here.
        DiagnosticsExporter.INSTANCE.write(RuntimeEnvironment.getApplication(), out);

        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // Reads each entry's full text into a name-to-text map. readAllBytes stops at the end
            // of the current entry, not the end of the zip.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, entries.size());
        String state = entries.get("state.txt");
        // serviceState is read back instead of being written as a literal, because it is static
        // and other tests in the run set it.
        assertTrue(state, state.contains("serviceState=" + AppRepository.serviceState + "\n"));
        // The counters must appear in exactly this order, each line ending in a newline.
        assertTrue(state, state.contains("allowedFlows=5\nblockedFlows=3\nicmpV4Observed=2\nicmpV6Observed=1\nicmpBlocked=3\n"));
        assertTrue(entries.get("notice.txt").startsWith("Raw connection history"));
    }
}
