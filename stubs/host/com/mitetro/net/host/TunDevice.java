// Stands in for the host's part of a VPN that Robolectric cannot play: the TUN interface that
// VpnService.Builder.establish() makes, VpnService.protect() of a UDP socket, and the OS's answer to
// ConnectivityManager.getConnectionOwnerUid(). Used by the tests and the start command.
package com.mitetro.net.host;

import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TUN interface: the service holds one end of a packet socket pair, the device side is the
 * other, where the apps' packets are written and the answers read, one packet per message.
 */
public final class TunDevice {
    /** The interface the service established last. */
    public static volatile TunDevice current;
    /** The uid that owns a connection, by the app's local port; any other connection answers 0. */
    public static final Map<Integer, Integer> ownerByLocalPort = new ConcurrentHashMap<>();

    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    public ParcelFileDescriptor appSide;
    public DatagramChannel appChannel;
    private FileDescriptor appFd;
    private DatagramChannel deviceChannel;
    private static final Map<ParcelFileDescriptor, TunDevice> devices = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

    /** Sends a packet as an app would. */
    public void write(byte[] packet) throws IOException {
        deviceChannel.write(ByteBuffer.wrap(packet));
    }

    /** The next packet the service wrote to the interface, or null after the timeout. */
    public byte[] read(long timeoutMillis) throws InterruptedException {
        return answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Takes the device side down. */
    public void close() throws IOException {
        deviceChannel.close();
    }

    private ParcelFileDescriptor establish() throws IOException {
        // A pair of connected loopback UDP sockets keeps one packet per message, as a TUN device does.
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        appChannel = DatagramChannel.open().bind(loopback);
        deviceChannel = DatagramChannel.open().bind(loopback);
        appChannel.connect(deviceChannel.getLocalAddress());
        deviceChannel.connect(appChannel.getLocalAddress());
        try {
            Field fd = appChannel.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            appFd = (FileDescriptor) fd.get(appChannel);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        appSide = new ParcelFileDescriptor(appFd);
        devices.put(appSide, this);
        Thread reader = new Thread(() -> {
            ByteBuffer buf = ByteBuffer.allocate(65535);
            try {
                while (true) {
                    buf.clear();
                    deviceChannel.read(buf);
                    answers.add(Arrays.copyOf(buf.array(), buf.position()));
                }
            } catch (IOException e) {
                // The interface was taken down.
            }
        }, "tun-device");
        reader.setDaemon(true);
        reader.start();
        current = this;
        return appSide;
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject VpnService.Builder builder;
        private final TunDevice device = new TunDevice();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            device.addresses.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            device.routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            device.disallowedApps.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return device.establish();
        }
    }

    /** The service's end of the interface: its descriptor is the app-side socket's. */
    @Implements(ParcelFileDescriptor.class)
    public static class DescriptorShadow extends ShadowParcelFileDescriptor {
        @RealObject ParcelFileDescriptor descriptor;

        @Implementation
        @Override
        protected FileDescriptor getFileDescriptor() {
            TunDevice device = devices.get(descriptor);
            return device == null ? super.getFileDescriptor() : device.appFd;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            TunDevice device = devices.remove(descriptor);
            if (device == null) {
                super.close();
                return;
            }
            device.appChannel.close();
            // A read blocked on the closed socket ends with one more message.
            device.deviceChannel.write(ByteBuffer.allocate(1));
        }
    }

    @Implements(VpnService.class)
    public static class ServiceShadow extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    @Implements(ConnectivityManager.class)
    public static class OwnerShadow extends ShadowConnectivityManager {
        @Implementation
        protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
            // Protocol and remote address are ignored, and an unknown local port gives 0, whereas
            // the platform answers Process.INVALID_UID for a connection it cannot find.
            return ownerByLocalPort.getOrDefault(local.getPort(), 0);
        }
    }
}
