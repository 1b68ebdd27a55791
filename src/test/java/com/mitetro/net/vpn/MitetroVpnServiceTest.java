package com.mitetro.net.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.mitetro.net.TestSupport;
import com.mitetro.net.host.TunDevice;
import com.mitetro.net.journal.FlowJournal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import unnamed.AppRepository;
import unnamed.FirewallRule;
import unnamed.FlowRecord;
import unnamed.IpPacketUtils;
import unnamed.Packet;
import unnamed.PacketParser;
import unnamed.PolicyStore;
import unnamed.PolicyStoreTest;
import unnamed.RulePolicy;
import unnamed.RuleTarget;
import unnamed.TunnelForwarder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunDevice.BuilderShadow.class, TunDevice.ServiceShadow.class, TunDevice.OwnerShadow.class, TunDevice.DescriptorShadow.class})
public class MitetroVpnServiceTest {
    static final byte[] CLIENT = {10, 111, 0, 1};
    static final String APP = "com.example.browser";
    static final int APP_UID = 10123;
    static final int SYN = 0x02, RST = 0x04, ACK = 0x10, FIN = 0x01, PSH = 0x08;

    ServiceController<MitetroVpnService> controller;
    TunDevice tun;
    int clientPort = 40000;

    @Before
    public void startProtection() throws Exception {
        TestSupport.freshJournal(RuntimeEnvironment.getApplication());
        PolicyStoreTest.freshPolicy();
        AppRepository.knownKeys.clear();
        AppRepository.allowedFlows.set(0);
        AppRepository.blockedFlows.set(0);
        AppRepository.icmpV4Observed.set(0);
        AppRepository.icmpBlocked.set(0);
        TunDevice.ownerByLocalPort.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(APP_UID, APP);
        controller = Robolectric.buildService(MitetroVpnService.class).create().startCommand(0, 1);
        tun = TunDevice.current;
    }

    @After
    public void stopProtection() throws Exception {
        controller.get().stopProtection();
        tun.close();
        joinLoops();
    }

    /** Waits for the forwarder's loops to end; gives whether the TUN loop is still running. */
    static boolean joinLoops() throws InterruptedException {
        boolean tunAlive = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("mitetro-tun") || t.getName().startsWith("mitetro-io")) t.join(3000);
            tunAlive |= t.getName().startsWith("mitetro-tun") && t.isAlive();
        }
        return tunAlive;
    }

    TunnelForwarder forwarder() {
        return controller.get().forwarder;
    }

    /** The next packet that the test accepts, skipping others; fails after five seconds. */
    Packet expect(Predicate<byte[]> wanted, byte[][] raw) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (byte[] packet; System.currentTimeMillis() < end; ) {
            if ((packet = tun.read(end - System.currentTimeMillis())) != null && wanted.test(packet)) {
                if (raw != null) raw[0] = packet;
                return PacketParser.parse(packet);
            }
        }
        throw new AssertionError("no such packet");
    }

    static Predicate<byte[]> tcpFlags(int flags) {
        return b -> b[9] == 6 && (b[20 + 13] & 0xff) == flags;
    }

    static boolean checksumsHold(byte[] b) {
        int protocol = b[9];
        return IpPacketUtils.foldChecksum(IpPacketUtils.sumWords(b, 0, 20, 0)) == 0
                && IpPacketUtils.pseudoChecksum(protocol, 20, b.length - 20, b,
                java.util.Arrays.copyOfRange(b, 12, 16), java.util.Arrays.copyOfRange(b, 16, 20)) == 0;
    }

    void send(byte[] server, int port, int seq, int ack, int flags, String data) throws Exception {
        byte[] payload = data == null ? null : data.getBytes(StandardCharsets.ISO_8859_1);
        tun.write(IpPacketUtils.buildPacket(4, CLIENT, server, clientPort, port, seq, ack, flags, 65535,
                payload, payload == null ? 0 : payload.length, false));
    }

    /** Sends a UDP datagram (no checksum) from the app to 127.0.0.1:port. */
    void sendUdp(int port, byte[] payload) throws Exception {
        byte[] packet = new byte[28 + payload.length];
        IpPacketUtils.writeHeader(4, 17, 8 + payload.length, packet, CLIENT, new byte[]{127, 0, 0, 1});
        IpPacketUtils.putShort(packet, 20, clientPort);
        IpPacketUtils.putShort(packet, 22, port);
        IpPacketUtils.putShort(packet, 24, 8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        tun.write(packet);
    }

    /** Opens a connection through the tunnel: gives the server's initial sequence number + 1. */
    int handshake(byte[] server, int port) throws Exception {
        send(server, port, 1000, 0, SYN, null);
        byte[][] raw = new byte[1][];
        Packet synAck = expect(tcpFlags(SYN | ACK), raw);
        assertEquals(1001, PacketParser.readAck(synAck.transportOffset, raw[0]));
        assertTrue(checksumsHold(raw[0]));
        int serverSeq = PacketParser.readSeq(synAck.transportOffset, raw[0]) + 1;
        send(server, port, 1001, serverSeq, ACK, null);
        return serverSeq;
    }

    FlowRecord journaled(Predicate<FlowRecord> wanted) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<FlowRecord> rows = TestSupport.await(cb -> FlowJournal.INSTANCE.pageAsync(50, 0, cb));
            for (FlowRecord row : rows) if (wanted.test(row)) return row;
            Thread.sleep(50);
        }
        throw new AssertionError("not journaled");
    }

    void ownedByApp() {
        TunDevice.ownerByLocalPort.put(clientPort, APP_UID);
        PolicyStore.seenApps = Collections.singleton(APP);
    }

    void rule(RuleTarget type, String value, String path) {
        PolicyStore.rules = Collections.singletonList(
                new FirewallRule("r", APP, type, value, path, 3, 0, 0L, RulePolicy.BLOCK));
        PolicyStore.rulesByKey = PolicyStore.groupRulesByKey(PolicyStore.rules);
    }

    @Test
    public void forwardsAllowedTcpBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            byte[] loopback = {127, 0, 0, 1};
            int serverSeq = handshake(loopback, server.getLocalPort());
            try (Socket accepted = server.accept()) {
                send(loopback, server.getLocalPort(), 1001, serverSeq, ACK | PSH, "hello");
                byte[] got = new byte[5];
                InputStream in = accepted.getInputStream();
                for (int n = 0; n < 5; ) n += in.read(got, n, 5 - n);
                assertEquals("hello", new String(got, StandardCharsets.US_ASCII));

                OutputStream out = accepted.getOutputStream();
                out.write("world!".getBytes(StandardCharsets.US_ASCII));
                byte[][] raw = new byte[1][];
                Packet data = expect(b -> b[9] == 6 && b.length > 40, raw);
                assertEquals(serverSeq, PacketParser.readSeq(data.transportOffset, raw[0]));
                assertEquals(1006, PacketParser.readAck(data.transportOffset, raw[0]));
                assertEquals("world!", new String(raw[0], data.payloadOffset, data.payloadLength, StandardCharsets.US_ASCII));
                assertTrue(checksumsHold(raw[0]));
                send(loopback, server.getLocalPort(), 1006, serverSeq + 6, FIN | ACK, null);
                assertEquals(-1, in.read());
            }
            Packet fin = expect(tcpFlags(FIN | ACK), null);
            send(loopback, server.getLocalPort(), 1007, serverSeq + 7, ACK, null);
            FlowRecord row = journaled(r -> r.endedAt != 0 && r.bytesDown == 6);
            assertEquals(5, row.bytesUp);
            assertTrue(row.allowed);
            assertEquals("127.0.0.1", row.dstIp);
            assertEquals(server.getLocalPort(), row.dstPort);
            assertNotNull(fin);
        }
    }

    @Test
    public void refusesABlockedAppWithAReset() throws Exception {
        ownedByApp();
        PolicyStore.appMasks = Collections.singletonMap(APP, 3);
        send(new byte[]{127, 0, 0, 1}, 9, 5000, 0, SYN, null);
        byte[][] raw = new byte[1][];
        Packet rst = expect(tcpFlags(RST | ACK), raw);
        assertEquals(5001, PacketParser.readAck(rst.transportOffset, raw[0]));
        FlowRecord row = journaled(r -> r.appKey.equals(APP));
        assertFalse(row.allowed);
        assertEquals("APP_BLOCKED", row.reason);
        assertEquals("EXACT", row.attribution);
        assertEquals(1, AppRepository.blockedFlows.get());
        assertEquals(1, AppRepository.getRecord(APP).blockedCount.get());
    }

    @Test
    public void forwardsUdpToAnEchoServer() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[100], 100);
                    echo.receive(p);
                    echo.send(p);
                } catch (Exception ignored) {
                }
            });
            answer.start();
            byte[] payload = "ping".getBytes(StandardCharsets.US_ASCII);
            sendUdp(echo.getLocalPort(), payload);
            byte[][] raw = new byte[1][];
            Packet reply = expect(b -> b[9] == 17, raw);
            assertEquals(echo.getLocalPort(), reply.srcPort);
            assertEquals(clientPort, reply.dstPort);
            assertEquals("ping", new String(raw[0], reply.payloadOffset, reply.payloadLength, StandardCharsets.US_ASCII));
            assertTrue(checksumsHold(raw[0]));
        }
    }

    @Test
    public void icmpIsRefusedJournaledAndCounted() throws Exception {
        byte[] echo = new byte[28];
        IpPacketUtils.writeHeader(4, 1, 8, echo, CLIENT, new byte[]{8, 8, 8, 8});
        echo[20] = 8;
        tun.write(echo);
        FlowRecord row = journaled(r -> r.protocol == 1);
        assertEquals("icmp_forwarding_unavailable", row.reason);
        assertEquals("raw_icmp_requires_privileged_socket", row.note);
        assertFalse(row.allowed);
        assertEquals(1, AppRepository.icmpV4Observed.get());
        assertEquals(1, AppRepository.icmpBlocked.get());
    }

    /** Opens a connection to a server on address, sends data and gives the socket the server accepted. */
    Socket connectAndSend(ServerSocket server, String data) throws Exception {
        byte[] address = server.getInetAddress().getAddress();
        int serverSeq = handshake(address, server.getLocalPort());
        Socket accepted = server.accept();
        send(address, server.getLocalPort(), 1001, serverSeq, ACK | PSH, data);
        return accepted;
    }

    static ServerSocket serverOn(String address) throws Exception {
        return new ServerSocket(0, 5, InetAddress.getByName(address));
    }

    static String clientHello(String host) {
        StringBuilder ext = new StringBuilder();
        ext.append("\0\0").append(c(host.length() + 5)).append(c(host.length() + 3)).append('\0')
                .append(c(host.length())).append(host);
        String body = "\3\3" + "R".repeat(32) + "\0" + c(2) + "\u0013\u0001" + "\1\0" + c(ext.length()) + ext;
        String handshake = "\1\0" + c(body.length()) + body;
        return "\u0016\3\1" + c(handshake.length()) + handshake;
    }

    static String c(int n) {
        return "" + (char) (n >> 8) + (char) (n & 0xff);
    }

    @Test
    public void appliesDomainAndUrlRulesToSniffedHosts() throws Exception {
        ownedByApp();
        rule(RuleTarget.DOMAIN, "blocked.example", "");
        try (ServerSocket server = serverOn("127.0.0.2"); Socket s = connectAndSend(server,
                "GET / HTTP/1.1\r\nHost: www.blocked.example:80\r\n\r\n")) {
            expect(tcpFlags(RST | ACK), null);
            FlowRecord row = journaled(r -> "RULE_DOMAIN_HOST".equals(r.reason));
            assertEquals("www.blocked.example", row.domain);
            assertFalse(row.allowed);
        }
        clientPort++;
        ownedByApp();
        try (ServerSocket server = serverOn("127.0.0.4"); Socket s = connectAndSend(server, clientHello("blocked.example"))) {
            expect(tcpFlags(RST | ACK), null);
            assertEquals("blocked.example", journaled(r -> "RULE_DOMAIN_SNI".equals(r.reason)).domain);
        }

        rule(RuleTarget.URL, "news.example", "/ads");
        for (String path : new String[]{"/ads/banner?id=1", "/story"}) {
            clientPort++;
            ownedByApp();
            String request = "GET " + path + " HTTP/1.1\r\nHost: news.example\r\n\r\n";
            try (ServerSocket server = serverOn("127.0.0.5"); Socket s = connectAndSend(server, request)) {
                if (path.startsWith("/ads")) {
                    expect(tcpFlags(RST | ACK), null);
                    assertEquals("news.example", journaled(r -> "RULE_URL".equals(r.reason)).domain);
                } else {
                    byte[] got = new byte[request.length()];
                    InputStream in = s.getInputStream();
                    for (int n = 0; n < got.length; ) n += in.read(got, n, got.length - n);
                    assertEquals(request, new String(got, StandardCharsets.US_ASCII));
                }
            }
        }
    }

    @Test
    public void dnsAnswersLabelConnectionsAndBlockedQueriesAreDropped() throws Exception {
        ownedByApp();
        rule(RuleTarget.DOMAIN, "tracker.example", "");
        byte[] answer = ("\u0012\u0034\u0081\u0080\0\1\0\1\0\0\0\0\u0007tracker\u0007example\0\0\1\0\1"
                + "\u00c0\u000c\0\1\0\1\0\0\0\u003c\0\4\u007f\0\0\3").getBytes(StandardCharsets.ISO_8859_1);
        unnamed.DnsParseResult parsed = unnamed.DnsCodec.parseResponse(answer, 0, answer.length);
        assertEquals("tracker.example", parsed.name);
        assertEquals(60, parsed.ttl);
        assertArrayEquals(new byte[]{127, 0, 0, 3}, parsed.addresses.get(0));
        unnamed.DnsCache.put(parsed.addresses.get(0), parsed.name, parsed.ttl);
        send(new byte[]{127, 0, 0, 3}, 443, 1, 0, SYN, null);
        expect(tcpFlags(RST | ACK), null);
        assertEquals("tracker.example", journaled(r -> "RULE_DOMAIN".equals(r.reason)).domain);

        // The same name asked for in a query: the query is dropped and journaled.
        clientPort++;
        ownedByApp();
        byte[] query = java.util.Arrays.copyOf(answer, 33);
        query[2] = 1;
        query[3] = 0;
        query[7] = 0;
        sendUdp(53, query);
        FlowRecord dropped = journaled(r -> "RULE_DOMAIN_DNS".equals(r.reason));
        assertEquals("tracker.example", dropped.domain);
        assertEquals(53, dropped.dstPort);
    }

    @Test
    public void redecidesLiveFlowsWhenThePolicyChanges() throws Exception {
        ownedByApp();
        try (ServerSocket server = serverOn("127.0.0.1")) {
            handshake(new byte[]{127, 0, 0, 1}, server.getLocalPort());
            server.accept().close();
            assertEquals(1, AppRepository.allowedFlows.get());
            PolicyStore.INSTANCE.setBlockAll(true);
            expect(tcpFlags(RST | ACK), null);
            assertEquals(0, AppRepository.allowedFlows.get());
            assertEquals(1, AppRepository.blockedFlows.get());
            assertEquals(1, AppRepository.getRecord(APP).blockedCount.get());
            assertEquals("BLOCK_ALL", journaled(r -> !r.allowed).reason);
        }
    }

    @Test
    public void tracksThePreferredNetwork() {
        unnamed.NetworkTracker tracker = controller.get().tracker;
        android.net.Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        android.net.Network cellular = org.robolectric.shadows.ShadowNetwork.newInstance(2);
        int[] told = {0};
        tracker.listeners.add((unnamed.Listener) () -> told[0]++);
        tracker.networkCallback.onCapabilitiesChanged(cellular, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING));
        tracker.networkCallback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        assertEquals(wifi, tracker.activeNetwork);
        assertEquals(wifi, forwarder().activeNetwork);
        assertEquals("wifi", AppRepository.network);
        assertEquals(2, told[0]);
        tracker.networkCallback.onLost(wifi);
        assertEquals(cellular, tracker.activeNetwork);
        assertEquals("cellular metered", AppRepository.network);
        tracker.networkCallback.onLost(cellular);
        assertNull(tracker.activeNetwork);
        assertEquals("none", AppRepository.network);
    }

    static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int c : capabilities) shadowOf(caps).addCapability(c);
        return caps;
    }

    @Test
    public void aTunWriteFailureStopsProtection() throws Exception {
        tun.appChannel.close();
        forwarder().writeToTun(new byte[20]);
        assertNull(controller.get().forwarder);
        assertTrue(AppRepository.serviceState, AppRepository.serviceState.startsWith("failed: "));
    }

    @Test
    public void startsTheTunnelNotifiesAndStops() throws Exception {
        MitetroVpnService service = controller.get();
        TunnelForwarder forwarder = forwarder();
        assertTrue(forwarder.running);
        assertEquals("running", AppRepository.serviceState);
        assertTrue(tun.routes.containsAll(List.of("0.0.0.0/0", "::/0")));
        assertEquals(List.of(RuntimeEnvironment.getApplication().getPackageName()), tun.disallowedApps);

        send(new byte[]{127, 0, 0, 1}, 9, 1, 0, SYN, null);
        expect(tcpFlags(RST | ACK), null);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(notifications).getAllNotifications().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("network-events", shadowOf(notifications).getAllNotifications().get(1).getChannelId());

        controller.withIntent(new Intent(MitetroVpnService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(forwarder.running);
        assertNull(service.forwarder);
        assertEquals("stopped", AppRepository.serviceState);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().isEmpty());
        assertFalse(tun.appChannel.isOpen());
        assertFalse(joinLoops());
    }
}
