/*
 * Bridges a TUN device to real sockets, keeping one flow per protocol, port and address tuple and
 * applying each app's verdict to it. Packets from the TUN reach handleUdp or handleTcp, which
 * resolve the owning app, ask PolicyStore for a verdict and publish a FlowRecord. They then either
 * open a protected socket bound to the active network, or answer with a placeholder flow or a TCP
 * reset. Selector events go through handleKey, which finishes connects, drains queued writes and
 * reads server data; that data is wrapped back into IP packets and written to the TUN. TCP is
 * terminated here, so this class keeps its own sequence numbers and tracks the client's window.
 * Verdict bit 1 drops upload, bit 2 drops download, and 3 denies the flow outright.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.mitetro.net.MainActivity;
import com.mitetro.net.R;
import com.mitetro.net.journal.FlowJournal;
import com.mitetro.net.vpn.MitetroVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Forwards traffic between the TUN interface and per-flow sockets, applying the per-app policy.
 */
public final class TunnelForwarder {

    public final MitetroVpnService vpnService;
    /**
     * Holds, as resolveOwner casts them, the ConnectivityManager (first), the PackageManager
     * (second) and the uid-to-owner cache map (third).
     */
    public final Triple services;
    public final NetworkTracker networkTracker;
    /**
     * Receives TUN write failures, but only while running is true.
     */
    public final ErrorHandler errorHandler;
    /**
     * Both streams wrap the same TUN descriptor; each TUN read or write carries exactly one IP
     * packet.
     */
    public final FileInputStream tunInput;
    public final FileOutputStream tunOutput;
    /**
     * Channels reach this selector only through pendingRegistrations, each followed by a wakeup so
     * that a blocked select returns.
     */
    public final Selector selector;

    /** Held while the live flows are re-evaluated. */
    public final Object lock = new Object();
    /** Live flows by key. */
    public final HashMap<FlowKey, Flow> flows = new HashMap<>();
    /** Channels waiting to be registered with the selector, with their interest ops. */
    public final ConcurrentLinkedQueue<Pair> pendingRegistrations = new ConcurrentLinkedQueue<>();
    /**
     * Source of the initial send sequence number of each TCP flow.
     */
    public final Random random = new Random();

    /**
     * Holds one UDP datagram per read; 65535 bytes covers the largest UDP payload. Every readUdp
     * call reuses it, so its contents stay valid only until the next read.
     */
    public final ByteBuffer readBuffer = ByteBuffer.allocate(65535);   // UDP datagram
    /**
     * Read target for server TCP data. readTcp caps each read at 1360 bytes, so no data segment
     * sent to the client carries more than 1360 bytes of payload.
     */
    public final ByteBuffer packetBuffer = ByteBuffer.allocate(1360);   // TCP segment budget
    public final EngineCallback engineCallback = new EngineCallback((byte) 13);

    /**
     * Set by start. reevaluateFlows does nothing while it is false, and writeToTun reports errors
     * only while it is true.
     */
    public volatile boolean running;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Registered with PolicyStore.listeners by start; connectivityListener is registered with the
     * network tracker at the same point.
     */
    public final NetworkListener policyListener = new NetworkListener(this, (byte) 0);
    /**
     * Seeded from the tracker at construction. The socket binding in handleUdp and handleTcp reads
     * networkTracker.activeNetwork directly, not this field.
     */
    public volatile Network activeNetwork;
    public final NetworkListener connectivityListener;
    public long lastCleanup;

    /**
     * Opens the TUN streams and the selector only. Nothing is registered and no thread runs until
     * start is called.
     */
    public TunnelForwarder(
            MitetroVpnService vpnService,
            ParcelFileDescriptor tunFd,
            Triple services,
            NetworkTracker networkTracker,
            ErrorHandler errorHandler
    ) throws IOException {
        this.vpnService = vpnService;
        this.services = services;
        this.networkTracker = networkTracker;
        this.errorHandler = errorHandler;
        this.tunInput = new FileInputStream(tunFd.getFileDescriptor());
        this.tunOutput = new FileOutputStream(tunFd.getFileDescriptor());
        this.selector = Selector.open();
        this.activeNetwork = networkTracker.activeNetwork;
        this.connectivityListener = new NetworkListener(this, (byte) 1);
    }

    // ──────────── lifecycle ────────────

    public final void start() {
        // running is set before the listeners are added and the two LoopRunnable threads (modes 0
        // and 1) are started, so the first policy callback or TUN write already sees the forwarder
        // as live.
        running = true;
        PolicyStore.listeners.add(policyListener);
        networkTracker.listeners.add(connectivityListener);
        new Thread(new LoopRunnable(this, (byte) 0), "mitetro-tun").start();
        new Thread(new LoopRunnable(this, (byte) 1), "mitetro-io").start();
    }

    // ──────────── packet ingress (tun → flow) ────────────

    public final void handleUdp(Packet p, byte[] buf) {
        // ByteBuffer equality and hashing compare remaining contents, so packets carrying equal
        // address bytes find the same flow even though each wraps a new array.
        FlowKey key = new FlowKey(p.protocol, p.srcPort, p.dstPort,
                Objects.requireNonNull(ByteBuffer.wrap(p.srcAddr)),
                Objects.requireNonNull(ByteBuffer.wrap(p.dstAddr)));
        Flow flow = flows.get(key);
        if (flow == null) {
            // At 4096 live flows, a packet for a new key is dropped with no record and no reply;
            // existing flows keep working.
            if (flows.size() >= 4096) return;
            ConnectionOwner owner = resolveOwner(p);
            // Queries to port 53 skip the cached-host lookup, so a resolver flow is judged by
            // owner and address alone.
            List<String> hosts = (p.dstPort == 53) ? Constants.EMPTY : DnsCache.lookup(p.dstAddr);
            RuleDecision decision = PolicyStore.INSTANCE.evaluateConnection(owner, p.dstAddr, hosts, networkTracker.state);
            String host = hosts.isEmpty() ? null : hosts.get(0);
            // The record is published before any socket is opened, so a socket failure below still
            // leaves a journal entry, marked with the exception's simple class name.
            FlowRecord rec = recordFlow(p, owner, decision.verdict, decision.reason, host);

            Flow created;
            // A denied datagram gets a PassiveFlow stored under its key. Later datagrams then
            // count as dropped instead of being re-evaluated each time, until reevaluateFlows
            // removes the placeholder.
            if (decision.verdict == 3) {
                // Denied: passive placeholder.
                created = new PassiveFlow(key, p.version, p.srcAddr, p.dstAddr, p.srcPort, p.dstPort, owner, rec);
            } else {
                try {
                    DatagramChannel ch = DatagramChannel.open();
                    try {
                        // protect takes the socket out of the VPN's own routing, so its traffic
                        // goes to the real network instead of looping back into this TUN.
                        vpnService.protect(ch.socket());
                        DatagramSocket socket = ch.socket();
                        Network network = networkTracker.activeNetwork;
                        if (network != null) {
                            // Bind failures are ignored.
                            try {
                                // Pins the socket to the tracked network when one is known;
                                // otherwise the system default applies.
                                network.bindSocket(socket);
                            } catch (Throwable ignored) {
                            }
                        }
                        // Non-blocking mode must be set before the channel is registered with a
                        // selector. Connecting a datagram channel fixes its peer, so read returns
                        // only this destination's datagrams and write needs no address.
                        ch.configureBlocking(false);
                        ch.connect(new InetSocketAddress(InetAddress.getByAddress(p.dstAddr), p.dstPort));
                    } catch (Exception e) {
                        // The half-built channel is closed and the exception re-thrown to the
                        // outer catch, which turns the flow into a PassiveFlow.
                        try {
                            ch.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                    created = new UdpFlow(key, p.version, p.srcAddr, p.dstAddr, p.srcPort, p.dstPort, owner, rec, ch);
                    // Both the flow and its record get the verdict, which for a socket-backed flow
                    // can only be 0, 1 or 2 here.
                    rec.dirMask = created.verdict = decision.verdict;
                    // Registering directly could block while another thread sits in select. The
                    // pair is queued instead, and wakeup makes any blocked select return.
                    pendingRegistrations.add(new Pair(created, SelectionKey.OP_READ));
                    selector.wakeup();
                } catch (Exception e) {
                    // Example: a connect to an unreachable address leaves a note such as the
                    // exception's class name, an end time, and a placeholder that swallows later
                    // datagrams.
                    rec.note = e.getClass().getSimpleName();
                    rec.endedAt = System.currentTimeMillis();
                    created = new PassiveFlow(key, p.version, p.srcAddr, p.dstAddr, p.srcPort, p.dstPort, owner, rec);
                }
            }
            // Placeholders are stored too, so later packets for the key take the existing-flow
            // path below.
            flows.put(key, created);
            flow = created;
        }
        // Uses elapsedRealtime, the same clock expireIdle needs for its now argument.
        flow.lastActive = SystemClock.elapsedRealtime();

        if (flow instanceof UdpFlow) {
            if (p.dstPort == 53) {
                UdpFlow uflow = (UdpFlow) flow;
                String host = null;
                int off = p.payloadOffset;
                int len = p.payloadLength;
                // A DNS header is 12 bytes: bytes 2-3 hold the flags and bytes 4-5 the question
                // count. A clear QR bit (0x8000) marks a query. For example, flags bytes 01 00
                // give 0x0100, a query, while 81 80 give 0x8180, a response, which is skipped. The
                // first question name starts right after the header.
                if (len >= 12) {
                    int flags = (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
                    int qd = (buf[off + 4] & 0xff) << 8 | buf[off + 5] & 0xff;
                    if ((flags & 0x8000) == 0 && qd >= 1) {
                        Pair qn = DnsCodec.parseName(buf, off, len, off + 12);
                        if (qn != null) host = (String) qn.first;
                    }
                }
                if (host != null) {
                    uflow.record.domain = host;
                    // Outbound DNS query: a domain denied for the app is dropped here.
                    RuleSet rules = (RuleSet) PolicyStore.rulesByKey.get(uflow.owner.getPackageName());
                    // Bit 1 of the domain match means upload is blocked. A separate deny record is
                    // written and the query is not forwarded, so the app gets no answer, but the
                    // UdpFlow stays open for other queries.
                    if (((rules == null ? RuleSet.EMPTY : rules).matchDomain(host) & 1) != 0) {
                        recordFlow(p, uflow.owner, 3, "RULE_DOMAIN_DNS", host);
                        return;
                    }
                }
            }
            UdpFlow udpFlow = (UdpFlow) flow;

            // With upload blocked, the payload is only counted as dropped.
            if ((udpFlow.verdict & 1) != 0) {
                udpFlow.record.droppedUp += p.payloadLength;
                return;
            }
            try {
                // bytesUp counts what write reports as sent, not the payload length.
                int sent = udpFlow.datagramChannel.write(ByteBuffer.wrap(buf, p.payloadOffset, p.payloadLength));
                udpFlow.record.bytesUp += sent;
            } catch (IOException e) {
                // On a write failure the flow is closed and removed, so the next datagram for this
                // key starts a new flow with a fresh policy check.
                closeFlow(udpFlow);
            }
        } else {
            // Only a PassiveFlow reaches this branch: its traffic is counted, never forwarded.
            flow.record.droppedUp += p.payloadLength;
        }
    }

    public final void handleTcp(Packet p, byte[] buf) {
        int toff = p.transportOffset;
        // Byte 13 of the TCP header holds the flags tested here: 0x01 FIN, 0x02 SYN, 0x04 RST,
        // 0x10 ACK.
        byte flags = buf[toff + 13];
        FlowKey key = new FlowKey(p.protocol, p.srcPort, p.dstPort,
                Objects.requireNonNull(ByteBuffer.wrap(p.srcAddr)),
                Objects.requireNonNull(ByteBuffer.wrap(p.dstAddr)));
        Object flow = flows.get(key);
        TcpFlow tcp = flow instanceof TcpFlow ? (TcpFlow) flow : null;

        if (tcp == null) {
            // No live flow for this key.
            if ((flags & 0x02) != 0 && (flags & 0x10) == 0) {
                // Only a bare SYN (SYN set, ACK clear) may open a flow. At the 4096-flow cap it is
                // dropped without a reply, leaving the client's own SYN retransmission to try
                // again.
                if (flows.size() >= 4096) return;
                ConnectionOwner owner = resolveOwner(p);
                List<String> hosts = DnsCache.lookup(p.dstAddr);
                RuleDecision decision = PolicyStore.INSTANCE.evaluateConnection(owner, p.dstAddr, hosts, networkTracker.state);
                String host = hosts.isEmpty() ? null : hosts.get(0);
                FlowRecord rec = recordFlow(p, owner, decision.verdict, decision.reason, host);

                // A denied connect is answered with RST so the app fails at once. No flow is
                // stored, and recordFlow has already ended the record.
                if (decision.verdict == 3) {
                    sendReject(p, buf);
                    return;
                }
                SocketChannel ch;
                try {
                    ch = SocketChannel.open();
                    try {
                        vpnService.protect(ch.socket());
                        Socket socket = ch.socket();
                        Network network = networkTracker.activeNetwork;
                        if (network != null) {
                            // Bind failures are ignored.
                            try {
                                network.bindSocket(socket);
                            } catch (Throwable ignored) {
                            }
                        }
                        ch.configureBlocking(false);
                        // A non-blocking connect normally returns before completing. handleKey
                        // sees OP_CONNECT, finishes it and only then sends the SYN+ACK.
                        ch.connect(new InetSocketAddress(InetAddress.getByAddress(p.dstAddr), p.dstPort));
                    } catch (Exception e) {
                        try {
                            ch.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                } catch (Exception e) {
                    // Socket setup failed: the record gets a note and an end time, and the client
                    // gets a RST.
                    rec.note = e.getClass().getSimpleName();
                    rec.endedAt = System.currentTimeMillis();
                    sendReject(p, buf);
                    return;
                }
                TcpFlow created = new TcpFlow(key, p.version, p.srcAddr, p.dstAddr, p.srcPort, p.dstPort, owner, rec, ch);
                rec.dirMask = created.verdict = decision.verdict;
                // Absorb the TUN client's SYN.
                int clientSeq = (buf[toff + 4] & 0xff) << 24 | (buf[toff + 5] & 0xff) << 16
                        | (buf[toff + 6] & 0xff) << 8 | buf[toff + 7] & 0xff;
                // The sequence number comes from header bytes 4-7 in big-endian order. A SYN
                // consumes one number, so the first expected data byte is one past it: a SYN with
                // seq 1000 gives rcvNxt 1001.
                created.rcvNxt = clientSeq + 1;
                // sndNxt is advanced only after handleKey sends the SYN+ACK, so that segment
                // carries this random initial number.
                created.sndUna = created.sndNxt = random.nextInt();
                // Scan the TUN SYN options for the window-scale shift.
                int windowScale = 0;
                // Options run from the end of the fixed 20-byte header to the payload. Kind 0 ends
                // the list and kind 1 is a one-byte NOP; any other kind has a length byte that
                // must be at least 2 and stay inside the options. Example: 02 04 05 B4 01 03 03 07
                // skips the 4-byte MSS option and the NOP, then reads shift 7, so a later raw
                // window of 512 means 512 << 7 = 65536 bytes.
                int opt = toff + 20, optEnd = p.payloadOffset;
                while (opt < optEnd) {
                    int kind = buf[opt] & 0xff;
                    if (kind == 0) break;                       // end of option list
                    if (kind == 1) {
                        opt += 1;                               // NOP
                        continue;
                    }
                    if (opt + 1 >= optEnd) break;
                    int olen = buf[opt + 1] & 0xff;
                    if (olen < 2 || opt + olen > optEnd) break;
                    if (kind == 3 && olen == 3) {
                        // 14 is the largest shift TCP window scaling allows.
                        windowScale = Math.min(buf[opt + 2] & 0xff, 14);
                        break;
                    }
                    opt += olen;
                }
                created.windowScale = windowScale;
                flows.put(key, created);
                // The connect completes through OP_CONNECT, queued like the UDP registration
                // because of a possibly blocked select.
                pendingRegistrations.add(new Pair(created, SelectionKey.OP_CONNECT));
                selector.wakeup();
            } else if ((flags & 0x04) == 0) {
                sendReject(p, buf);
            }
            return;
        }

        // A SYN on a live flow is ignored.
        if ((flags & 0x02) != 0) {
            // The SYN+ACK is sent once from handleKey; a retransmitted SYN neither changes state
            // nor refreshes lastActive.
            return;
        }
        tcp.lastActive = SystemClock.elapsedRealtime();

        // A client RST closes the socket without any reply.
        if ((flags & 0x04) != 0) {
            closeFlow(tcp);
            return;
        }
        if (!tcp.connected) return;  // connect in flight — drop

        try {
            int seq = PacketParser.readSeq(toff, buf);
            // Sequence comparisons subtract as int, so they stay correct across the 2^32 wrap.
            // Example: sndUna 0xFFFFFFF0, sndNxt 0x00000020 and ack 0x00000010 give ack - sndUna =
            // 32 > 0 and ack - sndNxt = -16 <= 0, so the ack is accepted.
            if ((flags & 0x10) != 0) {
                int ack = PacketParser.readAck(toff, buf);
                int winRaw = (buf[toff + 14] & 0xff) << 8 | buf[toff + 15] & 0xff;
                // Accept only acks within the unacknowledged span; never past unsent bytes.
                if (ack - tcp.sndUna > 0 && ack - tcp.sndNxt <= 0) {
                    tcp.sndUna = ack;
                }
                // The latest advertised window is applied unconditionally.
                tcp.sendWindow = winRaw << tcp.windowScale;
                // readTcp sets windowBlocked and drops OP_READ when the window is full. This ack
                // restores OP_READ once the window minus in-flight bytes is positive, for example
                // 65536 - 60000 = 5536.
                if (tcp.windowBlocked) {
                    int inflight = tcp.sndNxt - tcp.sndUna;
                    if (tcp.sendWindow - inflight > 0) {
                        tcp.windowBlocked = false;
                        updateInterest(tcp, SelectionKey.OP_READ, 0);
                    }
                }
            }
            if (p.payloadLength > 0) {
                // Only the exact next byte is accepted; out-of-order segments are discarded rather
                // than buffered, and the duplicate ACK at rcvNxt makes the client resend from
                // there.
                if (seq != tcp.rcvNxt || tcp.finReceived) {
                    // Out-of-order or post-FIN data: re-ack the expected sequence number.
                    sendSegment(this, tcp, 16, null, 0, (4 | 8 | 16));
                } else {
                    // The segment is dropped without an ACK and rcvNxt stays unchanged, so the
                    // client resends it. queuedBytes falls as flushWrites drains, which lifts this
                    // limit.
                    if (tcp.queuedBytes > 262144) return;  // client data not draining — back off
                    // Only the first in-order data segment is inspected. A ClientHello or request
                    // head split over several segments is seen only in part.
                    if (!tcp.sniffed) {
                        tcp.sniffed = true;
                        if (sniffHost(tcp, buf, p.payloadOffset, p.payloadLength)) return;  // denied (flow ended)
                    }
                    if ((tcp.verdict & 1) == 0) {
                        // The ACK confirms the data as soon as it is written or queued, before the
                        // server has received it; rcvNxt moves past the payload first so the ACK
                        // covers it.
                        queueData(tcp, buf, p.payloadOffset, p.payloadLength);
                        tcp.rcvNxt += p.payloadLength;
                        sendSegment(this, tcp, 16, null, 0, (4 | 8 | 16));
                    } else {
                        // Reached when upload blocking was added, for example by sniffHost bits:
                        // the data is counted as dropped and the client gets a RST.
                        tcp.record.droppedUp += p.payloadLength;
                        resetFlow(tcp);
                        return;
                    }
                }
            }
            // A FIN counts only when it directly follows this segment's accepted payload. Example:
            // seq 1000 carrying 100 accepted bytes moves rcvNxt to 1100, which matches, and the
            // FIN takes it to 1101.
            if ((flags & 0x01) != 0 && seq + p.payloadLength == tcp.rcvNxt) {
                if (!tcp.finReceived) {
                    tcp.finReceived = true;
                    tcp.rcvNxt += 1;
                    if (tcp.writeQueue.isEmpty()) {
                        tcp.socketChannel.shutdownOutput();  // nothing queued → send the FIN now
                    } else {
                        tcp.shutdownPending = true;         // flushWrites issues it once the queue drains
                    }
                }
                // Every in-order FIN is acknowledged, a repeated one too, which covers a lost ACK.
                sendSegment(this, tcp, 16, null, 0, (4 | 8 | 16));
            }
            // When the server has finished, the client has sent its FIN and every byte sent to the
            // client, the FIN included, is acknowledged, the flow closes without a RST.
            if (tcp.serverClosed && tcp.finReceived && tcp.sndUna == tcp.sndNxt) {
                closeFlow(tcp);
            }
        } catch (IOException e) {
            // Failures of shutdownOutput or of a write inside queueData end the flow with a RST to
            // the client.
            resetFlow(tcp);
        }
    }

    /**
     * Dispatches one ready key by flow type. Any IOException ends a TCP flow with a RST to the
     * client, and simply closes any other flow.
     */
    public final void handleKey(SelectionKey key, Flow flow) {
        try {
            if (flow instanceof UdpFlow) {
                if (key.isReadable()) {
                    readUdp((UdpFlow) flow);
                    return;
                }
            } else if (flow instanceof TcpFlow) {
                // If finishConnect returns false the connect is still pending and the key keeps
                // waiting for OP_CONNECT. A refused connect throws and reaches the catch below.
                if (key.isConnectable()) {
                    TcpFlow tcp = (TcpFlow) flow;
                    // Interest becomes OP_READ alone, because no data can be queued before this
                    // point: handleTcp drops data until connected is set. The SYN+ACK (flags 18 =
                    // 0x12) carries the initial number, which the SYN then consumes; with an
                    // initial number of 5000, the first data byte is 5001.
                    if (tcp.socketChannel.finishConnect()) {
                        tcp.connected = true;
                        key.interestOps(SelectionKey.OP_READ);
                        // SYN+ACK to the client.
                        sendSegment(this, tcp, 18, null, 0, (4 | 8));
                        tcp.sndNxt++;
                    }
                }
                // isValid is rechecked because an earlier step may cancel the key, and testing
                // readiness on a cancelled key throws CancelledKeyException.
                if (key.isValid() && key.isWritable()) {
                    flushWrites((TcpFlow) flow);
                }
                if (key.isValid() && key.isReadable()) {
                    readTcp((TcpFlow) flow);
                    return;
                }
            }
        } catch (IOException e) {
            // TCP clients must be told with a RST; a UDP flow has no such signal and is just
            // closed.
            if (flow instanceof TcpFlow) {
                resetFlow((TcpFlow) flow);
            } else {
                closeFlow(flow);
            }
        }
    }

    /**
     * Reads the host from the client's first data (TLS SNI, or HTTP Host header / absolute URL)
     * and applies the domain and URL rules of the owning app.
     *
     * @return true if the flow was ended by a deny
     */
    public final boolean sniffHost(TcpFlow flow, byte[] buf, int off, int len) {
        Triple hostAndPath = null;
        // At least 6 bytes are needed to read the handshake type at off + 5.
        if (len >= 6) {
            // A TLS record starts with content type 0x16 (handshake) and major version 3.
            boolean isTls = (buf[off] & 0xFF) == 0x16 && (buf[off + 1] & 0xFF) == 3;
            if (isTls) {
                // TLS ClientHello: SNI from the server_name extension (type 0).
                String sni = null;
                int end = off + len;
                // Handshake type 1 is ClientHello.
                if ((buf[off + 5] & 0xFF) == 1) {
                    // 43 is the 5-byte record header, plus the 4-byte handshake header, the 2-byte
                    // client version and the 32-byte random. The session id, cipher suites and
                    // compression methods are then skipped by their length prefixes.
                    int pos = off + 43;
                    if (pos + 1 <= end) {
                        int sidLen = buf[pos] & 0xFF;
                        pos += 1 + sidLen;
                        if (pos + 2 <= end) {
                            int cipherLen = (buf[pos] & 0xFF) << 8 | buf[pos + 1] & 0xFF;
                            pos += 2 + cipherLen;
                            if (pos + 1 <= end) {
                                int compLen = buf[pos] & 0xFF;
                                pos += 1 + compLen;
                                if (pos + 2 <= end) {
                                    // The extension block is capped at the buffer end, so a
                                    // ClientHello longer than this segment is scanned only as far
                                    // as it reaches.
                                    int extTotal = Math.min(((buf[pos] & 0xFF) << 8 | buf[pos + 1] & 0xFF) + pos + 2, end);
                                    pos += 2;
                                    ext:
                                    while (pos + 4 <= extTotal) {
                                        // Each extension is a 2-byte type, a 2-byte length and its
                                        // data; one whose data runs past the block stops the scan.
                                        int extType = NullChecks.readUnsignedShort(pos, buf);
                                        int extLen = NullChecks.readUnsignedShort(pos + 2, buf);
                                        pos += 4;
                                        if (pos + extLen > extTotal) break;
                                        if (extType == 0) {
                                            // server_name data is a 2-byte list length, a 1-byte
                                            // name type (0 for host_name), a 2-byte name length
                                            // and the name, hence the offsets pos+2, pos+3 and
                                            // pos+5. Only the first entry is read.
                                            if (extLen >= 5 && buf[pos + 2] == 0) {
                                                int nameLen = NullChecks.readUnsignedShort(pos + 3, buf);
                                                if (nameLen > 0 && pos + 5 + nameLen <= pos + extLen) {
                                                    String name = new String(buf, pos + 5, nameLen,
                                                            StandardCharsets.UTF_8)
                                                            .toLowerCase(Locale.ROOT);
                                                    // Names with characters outside the hostname set are discarded.
                                                    sni = StringUtils.trimEnd(name, '.');
                                                    // Example: "Example.COM." becomes "example.com."
                                                    // when lowercased, then "example.com" once the
                                                    // trailing dot is trimmed.
                                                    for (int ci = 0; ci < sni.length(); ci++) {
                                                        char c = sni.charAt(ci);
                                                        if (!Character.isLetterOrDigit(c) && c != '.'
                                                                && c != '-' && c != '_') {
                                                            sni = null;
                                                            break ext;
                                                        }
                                                    }
                                                }
                                            }
                                            // The scan stops at the first server_name extension,
                                            // whether or not a name was taken from it.
                                            break ext;
                                        }
                                        pos += extLen;
                                    }
                                }
                            }
                        }
                    }
                }
                if (sni != null) hostAndPath = new Triple(sni, null, null);
            } else {
                // HTTP request line + Host header (absolute-form URL path for full match).
                int max = Math.min(len, 4096);
                // Only the first 4096 bytes are decoded, and the method is recognised by prefix
                // from HttpMethods.methods.
                String head = new String(buf, off, max, StandardCharsets.UTF_8);
                String method = null;
                for (String m : HttpMethods.methods) {
                    if (head.startsWith(m)) {
                        method = m;
                        break;
                    }
                }
                if (method != null) {
                    // eol is the first CRLF, the end of the request line; the target is the text
                    // after the method, cut at a space.
                    int eol = StringUtils.indexOf(head, "\r\n", 0, false, 6);
                    if (eol > 0) {
                        String uri = StringUtils.substringBefore(head.substring(method.length(), eol), ' ');
                        String requestHost = null;
                        // An absolute-form target carries the host itself.
                        if (uri.regionMatches(true, 0, "http://", 0, 7)) {
                            StringBuilder hostBuilder = new StringBuilder();
                            String rest = uri.substring(7);
                            int slash = StringUtils.indexOfChar(rest, '/', 0, 6);
                            if (slash < 0) {
                                hostBuilder.append(rest);
                            } else {
                                hostBuilder.append(rest, 0, slash);
                            }
                            requestHost = hostBuilder.toString();
                            uri = (slash < 0) ? "/" : rest.substring(slash);
                        }
                        String path = uri;
                        // Header lines are scanned up to the blank line that ends the head. Only
                        // the first Host line is looked at, and it is used only when the request
                        // line gave no host.
                        String headers = head.substring(eol + 2);
                        for (String line : StringUtils.split(headers, "\r\n")) {
                            if (line.length() == 0) break;
                            if (line.length() > 5
                                    && line.regionMatches(true, 0, "host:", 0, 5)) {
                                if (requestHost == null) requestHost = StringUtils.trim(line.substring(5)).toString();
                                break;
                            }
                        }
                        String host = null;
                        if (requestHost != null) {
                            // The port after ':' is dropped, the host is lowercased and trailing
                            // dots are trimmed, and an empty result becomes null:
                            // "Example.com:8080" gives "example.com".
                            host = StringUtils.substringBefore(requestHost, ':').toLowerCase(Locale.ROOT);
                            host = StringUtils.trimEnd(host, '.');
                            if (host != null && host.length() == 0) host = null;
                        }
                        // The path is cut at the first '?' or '#': "/a/b?x=1" becomes "/a/b".
                        int k = 0;
                        int plen = path.length();
                        while (k < plen) {
                            char pc = path.charAt(k);
                            if (pc == '?' || pc == '#') {
                                path = path.substring(0, k);
                                break;
                            }
                            k++;
                        }
                        // The slots are first the SNI host, second the HTTP host, third the path.
                        // A TLS hello leaves the path null, so only domain rules can apply to it.
                        hostAndPath = new Triple(null, host, path);
                    }
                }
            }
        }
        // With no host found, the flow continues unchanged.
        if (hostAndPath == null) return false;
        String host = (String) hostAndPath.first;
        if (host == null) {
            host = (String) hostAndPath.second;
            if (host == null) return false;
        }

        flow.record.domain = host;
        // Binds the destination address to the host, with the TTL given in the same unit as the
        // DNS answer TTLs cached in readUdp and readTcp, so later flows to this address can be
        // judged by host.
        DnsCache.put(flow.dstAddr, host, 300);
        RuleSet domainRules = (RuleSet) PolicyStore.rulesByKey.get(flow.owner.getPackageName());
        int domainBits = (domainRules == null ? RuleSet.EMPTY : domainRules).matchDomain(host);
        // With the path known, the most specific matching URL rules decide, with their bits only.
        String path = (String) hostAndPath.third;
        int pathBits;
        if (path != null) {
            RuleSet ruleSet = (RuleSet) PolicyStore.rulesByKey.get(flow.owner.getPackageName());
            if (ruleSet == null) ruleSet = RuleSet.EMPTY;

            // A URL rule counts only if both its host pattern and its path prefix match.
            List<RuleMatch> pathMatches = new ArrayList<>();
            for (RuleMatch r : ruleSet.rules) {
                if (!NullChecks.matchesHost(r.pattern, host) || !path.startsWith(r.pathPrefix)) {
                    continue;
                }
                pathMatches.add(r);
            }
            // Example: matches with specificity 2 and flags 1, specificity 5 and flags 2, and
            // specificity 5 and flags 1 give best 5 and pathBits 2 | 1 = 3; the specificity-2 rule
            // is ignored.
            Integer best = null;
            Iterator<RuleMatch> it = pathMatches.iterator();
            if (it.hasNext()) {
                best = it.next().specificity;
                while (it.hasNext()) {
                    Integer candidate = it.next().specificity;
                    if (best.compareTo(candidate) < 0) best = candidate;
                }
            }
            if (best != null) {
                int bestSpecificity = best;
                int ub = 0;
                for (RuleMatch r : pathMatches) {
                    if (r.specificity == bestSpecificity) ub |= r.flags;
                }
                pathBits = ub;
            } else {
                pathBits = 0;
            }
        } else {
            pathBits = 0;
        }
        if (domainBits != 0 || pathBits != 0) {
            String reason;
            // The reason names the source of the block: an SNI domain, then a Host domain, then a
            // URL rule.
            if (domainBits != 0 && hostAndPath.first != null) {
                reason = "RULE_DOMAIN_SNI";
            } else if (domainBits != 0) {
                reason = "RULE_DOMAIN_HOST";
            } else {
                reason = "RULE_URL";
            }
            // OR can only add blocking bits, never lift one. Example: verdict 0 with domainBits 2
            // gives 2, so downloads are dropped from now on while uploads continue.
            int verdict = flow.verdict | domainBits | pathBits;
            // A fully denied flow is ended before any byte is queued to the server.
            if (verdict == 3) {
                endFlow(flow, reason);
                return true;
            }
            // A partial block leaves the flow running with its new verdict and reason.
            flow.verdict = verdict;
            flow.record.dirMask = verdict;
            flow.record.reason = reason;
            return false;
        }
        return false;
    }

    public final void rejectIcmp(Packet p, int blockedBytes) {
        // ICMP is not forwarded. Each packet is counted per IP version (protocol 1 for ICMPv4,
        // anything else for ICMPv6) and recorded as denied with its blocked byte count; no reply
        // is written to the TUN.
        if (p.protocol == 1) {
            AppRepository.icmpV4Observed.incrementAndGet();
        } else {
            AppRepository.icmpV6Observed.incrementAndGet();
        }
        AppRepository.icmpBlocked.incrementAndGet();
        FlowRecord rec = recordFlow(p, resolveOwner(p), 3, "icmp_forwarding_unavailable", null);
        rec.note = "raw_icmp_requires_privileged_socket";
        rec.droppedUp = blockedBytes;
        // recordFlow already journaled the record; this update carries the note and the byte count
        // set afterwards.
        FlowJournal.INSTANCE.update(rec);
    }

    /**
     * Answers the client with a TCP RST for a refused connection.
     */
    public final void sendReject(Packet p, byte[] buf) {
        // With no flow state, the reset is built from the incoming segment alone, with addresses
        // and ports swapped so it appears to come from the destination.
        byte[] src = p.srcAddr;
        byte[] dst = p.dstAddr;
        byte[] seg;
        int toff = p.transportOffset;
        // The byte is sign-extended, but only its low flag bits are tested.
        int flags = buf[toff + 13];
        int clientSeq = PacketParser.readSeq(toff, buf);

        if ((flags & 0x10) != 0) {
            int clientAck = PacketParser.readAck(toff, buf);
            seg = IpPacketUtils.buildPacket(p.version, dst, src, p.dstPort, p.srcPort, clientAck, 0, 4, 0, null, 0, false);
        } else {
            int seqLen = p.payloadLength;
            if ((flags & 0x02) != 0) seqLen++;
            if ((flags & 0x01) != 0) seqLen++;
            // Without an ACK, the RST|ACK (20 = 0x14) acknowledges everything the segment
            // occupied: the payload, plus one each for SYN and FIN. A bare SYN with seq 7000 gets
            // ack 7001; a segment with an ACK instead gets a plain RST whose seq is that ack.
            int irs = clientSeq + seqLen;
            seg = IpPacketUtils.buildPacket(p.version, dst, src, p.dstPort, p.srcPort, 0, irs, 20, 0, null, 0, false);
        }
        writeToTun(seg);
    }

    /**
     * Sends a tunnel-side TCP segment for the flow.
     *
     * @param flags TCP flags byte
     * @param defaults bit 4: no payload, bit 8: zero length, bit 16: last packet argument false
     */
    public static void sendSegment(TunnelForwarder tunnelForwarder, TcpFlow flow, int flags, byte[] payload, int length, int defaults) {
        // Bits 4 and 8 of defaults override the payload and length arguments. The flag values in
        // use are 16 ACK, 17 FIN|ACK, 18 SYN|ACK, 20 RST|ACK and 24 PSH|ACK. The segment always
        // carries seq sndNxt, ack rcvNxt and window 65535; callers advance sndNxt themselves.
        if ((defaults & 4) != 0) payload = null;
        if ((defaults & 8) != 0) length = 0;
        byte[] seg = IpPacketUtils.buildPacket(
                flow.version, flow.dstAddr, flow.srcAddr, flow.dstPort, flow.srcPort,
                flow.sndNxt, flow.rcvNxt, flags, 65535, payload, length, (defaults & 16) == 0);
        tunnelForwarder.writeToTun(seg);
    }

    public final void resetFlow(TcpFlow flow) {
        // The RST uses the current sequence numbers; once the flow is removed, later segments for
        // the key take the unknown-flow path in handleTcp.
        sendSegment(this, flow, 20, null, 0, (4 | 8 | 16));
        closeFlow(flow);
    }

    // ──────────── I/O loop ────────────

    public final void readTcp(TcpFlow flow) throws IOException {
        // Nothing is read before the connect completes or after the server's end of stream.
        if (!flow.connected || flow.serverClosed) return;
        // At most 16 reads per readiness event, which bounds the time spent on one flow.
        for (int i = 0; i < 16; i++) {
            // Inbound-blocked flows are read in 1360-byte steps regardless of the client window.
            int budget = (flow.verdict & 2) != 0 ? 1360 : flow.sendWindow - (flow.sndNxt - flow.sndUna);
            // The budget is the client window minus bytes in flight. Example: window 65536 with
            // sndNxt - sndUna = 65000 leaves 536 bytes; at 0 or less, reading pauses until an ACK
            // opens the window.
            if (budget <= 0) {
                flow.windowBlocked = true;
                updateInterest(flow, 0, SelectionKey.OP_READ);
                return;
            }
            ((Buffer) packetBuffer).clear();
            ((Buffer) packetBuffer).limit(Math.min(1360, budget));
            int n = flow.socketChannel.read(packetBuffer);
            // On end of stream a FIN|ACK (17) goes out at sndNxt, the FIN consumes one number, and
            // OP_READ is removed for good.
            if (n < 0) {
                sendSegment(this, flow, 17, null, 0, (4 | 8 | 16));
                flow.sndNxt += 1;
                flow.serverClosed = true;
                updateInterest(flow, 0, SelectionKey.OP_READ);
                if (flow.finReceived && flow.sndUna == flow.sndNxt) closeFlow(flow);
                return;
            } else if (n == 0) {
                return;
            }
            // Blocked downloads are read and discarded, without advancing sndNxt, so the client
            // receives nothing; inboundDropped stops reevaluateFlows from resuming the stream.
            if ((flow.verdict & 2) != 0) {
                flow.inboundDropped = true;
                flow.record.droppedDown += n;
            } else {
                // Observe DNS-over-TCP answers to learn address→host bindings. A message split
                // across reads is carried over in dnsCarry; each message is length-framed.
                if (flow.dstPort == 53) {
                    byte[] raw = packetBuffer.array();
                    if (n > 0 && n <= 65537) {
                        // Each DNS-over-TCP message is prefixed by a 2-byte length; 131074 fits
                        // two maximal framed messages. Example: with no carry, a 100-byte read
                        // starting 00 40 holds a 64-byte message at offset 2, so parseOff reaches
                        // 66 and the last 34 bytes become dnsCarry.
                        int combinedLen = Math.min(131074, flow.dnsCarry.length + n);
                        byte[] combined = new byte[combinedLen];
                        int carried = Math.min(flow.dnsCarry.length, combinedLen);
                        System.arraycopy(flow.dnsCarry, 0, combined, 0, carried);
                        System.arraycopy(raw, 0, combined, carried, Math.min(n, combinedLen - carried));
                        int parseOff = 0;
                        while (combinedLen - parseOff >= 2) {
                            int msgLen = (combined[parseOff] & 0xff) << 8 | combined[parseOff + 1] & 0xff;
                            // A short, oversized or incomplete message stops parsing; everything
                            // from it onward is kept in dnsCarry.
                            if (msgLen < 12 || msgLen >= 65536 || combinedLen - parseOff < 2 + msgLen) break;
                            DnsParseResult dr = DnsCodec.parseResponse(combined, parseOff + 2, msgLen);
                            if (dr != null) {
                                for (byte[] ip : dr.addresses) DnsCache.put(ip, dr.name, dr.ttl);
                            }
                            parseOff += 2 + msgLen;
                        }
                        flow.dnsCarry = parseOff == combinedLen
                                ? new byte[0]
                                : ByteUtils.copyOfRange(combined, parseOff, combinedLen);
                    }
                }
                // Server data goes back to the client.
                sendSegment(this, flow, 24, packetBuffer.array(), n, 16);
                // The PSH|ACK (24) carried n bytes at the old sndNxt, so sndNxt moves past them
                // only after the send.
                flow.sndNxt += n;
                flow.record.bytesDown += n;
            }
        }
    }

    public final void readUdp(UdpFlow flow) throws IOException {
        // At most 8 datagrams per readiness event; the loop stops as soon as nothing is waiting.
        for (int i = 0; i < 8; i++) {
            ((Buffer) readBuffer).clear();
            int n = flow.datagramChannel.read(readBuffer);
            if (n <= 0) break;
            flow.lastActive = SystemClock.elapsedRealtime();
            // With download blocked, the datagram is counted and discarded.
            if ((flow.verdict & 2) != 0) {
                flow.record.droppedDown += n;
            } else {
                // Observe DNS answers before the data goes back to the client.
                if (flow.dstPort == 53) {
                    byte[] raw = readBuffer.array();
                    // Answers are cached before they are forwarded, so the mapping is in place
                    // when the app connects to a returned address.
                    DnsParseResult dr = DnsCodec.parseResponse(raw, 0, n);
                    if (dr != null) {
                        for (byte[] ip : dr.addresses) {
                            DnsCache.put(ip, dr.name, dr.ttl);
                        }
                    }
                }

                // The reply reverses the flow's addresses and ports so it appears to come from the
                // remote peer.
                byte version = flow.version;
                byte[] dst = flow.dstAddr;
                byte[] src = flow.srcAddr;
                int srcPort = flow.dstPort;
                int dstPort = flow.srcPort;
                byte[] raw = readBuffer.array();
                // Example: a 100-byte datagram gives udpLen 108 and a 128-byte IPv4 packet, or 148
                // bytes over IPv6; the IP headers are always fixed at 20 or 40 bytes, with no
                // options.
                int udpLen = n + 8;
                int ipHeaderLen = (version == 4) ? 20 : 40;
                byte[] pkt = new byte[ipHeaderLen + udpLen];
                IpPacketUtils.writeHeader(version, 17, udpLen, pkt, dst, src);
                IpPacketUtils.putShort(pkt, ipHeaderLen, srcPort);
                IpPacketUtils.putShort(pkt, ipHeaderLen + 2, dstPort);
                IpPacketUtils.putShort(pkt, ipHeaderLen + 4, udpLen);
                System.arraycopy(raw, 0, pkt, ipHeaderLen + 8, n);
                int udpCsum = IpPacketUtils.pseudoChecksum(17, ipHeaderLen, udpLen, pkt, dst, src);
                // A computed checksum of 0 is sent as 0xFFFF, because 0 in this field means no
                // checksum, which IPv6 does not allow.
                IpPacketUtils.putShort(pkt, ipHeaderLen + 6, udpCsum != 0 ? udpCsum : 0xFFFF);
                writeToTun(pkt);
                flow.record.bytesDown += n;
                flow.lastActive = SystemClock.elapsedRealtime();
            }
        }
    }

    public final void updateInterest(Flow flow, int add, int remove) {
        // Does nothing while the key is unregistered (null) or cancelled. Example: interest
        // OP_READ|OP_WRITE with OP_WRITE removed leaves OP_READ; the wakeup lets a blocked select
        // pick up the change.
        SelectionKey key = flow.selectionKey;
        if (key == null || !key.isValid()) return;
        key.interestOps((key.interestOps() | add) & ~remove);
        selector.wakeup();
    }

    public final void expireIdle(long now) {
        // now must come from elapsedRealtime to match lastActive. Iterator.remove keeps the map
        // walk valid while flows are dropped, and the client side gets neither FIN nor RST.
        Iterator<Flow> it = flows.values().iterator();
        while (it.hasNext()) {
            Flow f = it.next();
            long idle = now - f.lastActive;
            long max;
            if (f instanceof TcpFlow) {
                // Example: a connected TCP flow idle for 11 minutes is removed, as is a port-53
                // UDP flow idle for 20 seconds. Placeholders fall under the UDP limits.
                max = ((TcpFlow) f).connected ? 600_000 : 30_000;     // established vs half-open
            } else {
                max = (f.dstPort == 53) ? 15_000 : 60_000;
            }
            if (idle > max) {
                it.remove();
                try {
                    // Closing a channel also cancels its selection key.
                    AbstractInterruptibleChannel channel = f.channel();
                    if (channel != null) channel.close();
                } catch (Throwable ignored) {
                }
                if (f.record.endedAt == 0) f.record.endedAt = System.currentTimeMillis();
                FlowJournal.INSTANCE.update(f.record);
            }
        }
        AppRepository.flush();
    }

    // ──────────── verdict apply ────────────

    /**
     * Re-evaluates every live flow against the current policy. Denied flows are ended; the rest
     * take the new verdict.
     */
    public final void reevaluateFlows() {
        synchronized (lock) {
            if (!running) return;
            // A snapshot is iterated because endFlow, resetFlow and the removal below all change
            // the map.
            for (Object o : CollectionUtils.snapshot(flows.values())) {
                Flow flow = (Flow) o;
                if (flow instanceof PassiveFlow) {
                    // Placeholders are dropped so the next packet for the key gets a fresh
                    // decision and possibly a real socket.
                    flows.remove(flow.key);
                    continue;
                }
                // DNS flows are judged without hosts. A flow whose host was sniffed or matched on
                // a DNS query uses that name's labels; any other flow uses the cached hosts for
                // its address.
                List<String> hosts = flow.dstPort == 53 ? Constants.EMPTY : (flow.record.domain != null
                        ? HostLabels.labelsOf(flow.record.domain)
                        : DnsCache.lookup(flow.dstAddr));
                RuleDecision decision = PolicyStore.INSTANCE.evaluateConnection(flow.owner, flow.dstAddr, hosts, networkTracker.state);
                int verdict = decision.verdict;
                if (verdict == 3 /* DENY */) {
                    endFlow(flow, decision.reason);
                    continue;
                }
                // Inbound data of this flow was already dropped, so it cannot resume receiving.
                if (flow instanceof TcpFlow && ((TcpFlow) flow).inboundDropped && (verdict & 2) == 0) {
                    // Bytes read and discarded were never delivered, so letting data flow again
                    // would hand the client a stream with a gap.
                    resetFlow((TcpFlow) flow);
                    continue;
                }
                // The verdict is replaced outright, so a re-evaluation can also lift blocking
                // bits, unlike sniffHost, which only adds them.
                flow.verdict = verdict;
                flow.record.dirMask = verdict;
                flow.record.reason = decision.reason;
            }
        }
    }

    /**
     * Denies a flow: terminate the client side, close the host socket.
     */
    public final void endFlow(Flow flow, String reason) {
        FlowRecord record = flow.record;
        // Counters move from allowed to blocked only if the record was counted as allowed, so
        // ending a flow twice does not count it twice.
        if (record.allowed) {
            AppRecord appRecord = AppRepository.getRecord(record.appKey);
            appRecord.allowedCount.decrementAndGet();
            appRecord.blockedCount.incrementAndGet();
            AppRepository.allowedFlows.decrementAndGet();
            AppRepository.blockedFlows.incrementAndGet();
        }
        record.allowed = false;
        record.dirMask = 3;
        record.reason = reason;
        FlowJournal.INSTANCE.update(record);
        AppRepository.flush();
        // A TCP client is told with a RST; other flows are just closed.
        if (flow instanceof TcpFlow) {
            resetFlow((TcpFlow) flow);
            return;
        }
        closeFlow(flow);
    }

    public final void closeFlow(Flow flow) {
        // The flow is removed before its channel is closed, and the end time is set only the first
        // time.
        flows.remove(flow.key);
        try {
            AbstractInterruptibleChannel ch = flow.channel();
            if (ch != null) ch.close();
        } catch (Throwable ignored) {
        }
        if (flow.record.endedAt == 0) flow.record.endedAt = System.currentTimeMillis();
        FlowJournal.INSTANCE.update(flow.record);
        AppRepository.flush();
    }

    // ──────────── write helpers ────────────

    public final void writeToTun(byte[] packet) {
        try {
            // The lock keeps packets written from different threads from interleaving on the
            // descriptor. Failures after running turns false are dropped silently.
            synchronized (tunOutput) {
                tunOutput.write(packet);
            }
        } catch (IOException e) {
            if (running) errorHandler.invoke(e);
        }
    }

    // ──────────── send queueing (I/O thread) ────────────

    public final void queueData(TcpFlow flow, byte[] b, int off, int len) throws IOException {
        // The bytes are copied, so the queued data no longer depends on the caller's array after
        // return.
        ByteBuffer buf = ByteBuffer.wrap(ByteUtils.copyOfRange(b, off, off + len));
        // Write directly only when nothing is queued, so ordering holds.
        if (flow.writeQueue.isEmpty()) {
            // A direct write is tried only while the queue is empty. Example: a 1000-byte payload
            // of which 600 bytes are written leaves 400 queued, raises queuedBytes by 400 and adds
            // OP_WRITE.
            flow.socketChannel.write(buf);
        }
        if (buf.hasRemaining()) {
            flow.queuedBytes += buf.remaining();
            flow.writeQueue.addLast(buf);
            updateInterest(flow, SelectionKey.OP_WRITE, 0);
        }
        // bytesUp counts bytes accepted from the client, including those still queued.
        flow.record.bytesUp += len;
    }

    public final void flushWrites(TcpFlow flow) throws IOException {
        WriteQueue queue = flow.writeQueue;
        while (true) {
            SocketChannel ch = flow.socketChannel;
            // Peeks at the head buffer without removing it.
            ByteBuffer first = (ByteBuffer) (queue.isEmpty() ? null : queue.items[queue.head]);
            if (first == null) {
                // Once the queue is empty, OP_WRITE is dropped and a FIN deferred by handleTcp
                // goes to the server after all client data.
                updateInterest(flow, 0, SelectionKey.OP_WRITE);
                if (flow.shutdownPending) {
                    flow.shutdownPending = false;
                    ch.shutdownOutput();
                }
                return;
            }
            int before = first.remaining();
            ch.write(first);
            // queuedBytes falls by what was actually written, which can lift handleTcp's
            // 262144-byte back-off.
            flow.queuedBytes -= before - first.remaining();
            if (first.hasRemaining()) return;   // the same buffer stays first for the next pass
            queue.removeFirst();
        }
    }

    // ──────────── flow record ────────────

    /**
     * Resolves the app owning a connection; results are cached per uid for 60 seconds.
     */
    public final ConnectionOwner resolveOwner(Packet p) {
        int uid = -1;
        try {
            // The uid stays -1 when the lookup fails or throws.
            uid = ((ConnectivityManager) services.first).getConnectionOwnerUid(p.protocol,
                    new InetSocketAddress(InetAddress.getByAddress(p.srcAddr), p.srcPort),
                    new InetSocketAddress(InetAddress.getByAddress(p.dstAddr), p.dstPort));
        } catch (Exception e) {
        }

        long now = SystemClock.elapsedRealtime();
        ConcurrentHashMap cache = (ConcurrentHashMap) services.third;
        // The cache is keyed by uid, -1 included, so unresolved connections share one UNKNOWN
        // entry. The uid query itself still runs on every call; only the package lookup is saved
        // for 60000 ms.
        Pair cached = (Pair) cache.get(uid);
        if (cached != null) {
            long cachedAt = ((Number) cached.first).longValue();
            ConnectionOwner cachedOwner = (ConnectionOwner) cached.second;
            if (now - cachedAt < 60_000) return cachedOwner;
        }

        OwnerType type = OwnerType.UNKNOWN;
        List pkgs = Constants.EMPTY;
        if (uid >= 0) {
            PackageManager pm = (PackageManager) services.second;
            String[] resolved = pm.getPackagesForUid(uid);

            List list = (resolved != null) ? ByteUtils.asList(resolved) : null;
            if (list != null) pkgs = list;
            // Uids below 10000 are the system range. Examples: uid 1000 gives SYSTEM; an app uid
            // with one package gives EXACT, with two gives SHARED_UID, and with none gives
            // UNKNOWN. A negative uid gives UNKNOWN with an empty list.
            if (uid < 10000) {
                type = OwnerType.SYSTEM;
            } else if (pkgs.size() > 1) {
                type = OwnerType.SHARED_UID;
            } else if (pkgs.size() == 1) {
                type = OwnerType.EXACT;
            }
        }
        ConnectionOwner o = new ConnectionOwner(uid, pkgs, type);
        // A stale entry is overwritten with the fresh owner and time.
        cache.put(uid, new Pair(now, o));
        return o;
    }

    /**
     * Creates and publishes the record of a new flow; new apps and ask decisions get a heads-up
     * on the "network-events" channel.
     */
    public final FlowRecord recordFlow(Packet p, ConnectionOwner owner, int verdict, String reason, String host) {
        try {
            // Only verdict 3 counts as blocked; partial verdicts 1 and 2 count as allowed.
            boolean allowed = verdict != 3;
            long now = System.currentTimeMillis();
            int uid = owner.uid;
            String pkg = owner.getPackageName();
            List pkgs = owner.packageNames;
            String hostAddress = InetAddress.getByAddress(p.dstAddr).getHostAddress();
            String dstStr = hostAddress == null ? "" : hostAddress;
            int port = p.dstPort;
            String network = this.networkTracker.state.status();
            FlowRecord rec = new FlowRecord(
                    now, uid, pkg, pkgs,
                    owner.ownerType.name(), p.protocol, dstStr, port,
                    network,
                    allowed, reason, host, null);
            rec.dirMask = verdict;
            // Denied records end at creation, since no traffic will follow.
            if (!allowed) rec.endedAt = now;

            // seenApps is replaced with a grown copy under PolicyStore.INSTANCE rather than
            // changed in place, so code holding the old set never sees it mutate; the new set is
            // persisted under "seen".
            synchronized (PolicyStore.INSTANCE) {
                if (!PolicyStore.seenApps.contains(pkg)) {
                    Set seen = PolicyStore.seenApps;
                    LinkedHashSet set = new LinkedHashSet(HashSupport.capacityFor(seen.size() + 1));
                    set.addAll(seen);
                    set.add(pkg);
                    PolicyStore.seenApps = set;
                    PolicyStore.prefs.edit().putStringSet("seen", PolicyStore.seenApps).apply();
                }
            }

            // Read before this flow is added to the app's record, so it reflects whether the app
            // was known beforehand.
            boolean known = AppRepository.knownKeys.containsKey(pkg);
            AppRepository.flowIds.add(rec.eventId);

            AppRecord appRecord = AppRepository.getRecord(pkg);

            appRecord.uid = uid;
            if (!pkgs.isEmpty()) appRecord.packages = pkgs;
            appRecord.lastSeen = now;
            appRecord.addFlow(rec);

            FlowJournal.INSTANCE.record(rec);

            // ── NEW_APP_ASK + POLICY_ASK → app-wide "network events" heads-up ──
            Context context = NotificationState.context;
            // A notification is raised for an unknown app, or for a reason of POLICY_ASK or
            // NEW_APP_ASK. Its body reads package, arrow, address:port and the network status in
            // parentheses.
            if (context != null && (!known || NullChecks.equalTo(rec.reason, "POLICY_ASK") || NullChecks.equalTo(rec.reason, "NEW_APP_ASK"))) {
                String title = context.getString(!known ? R.string.notif_new_app : R.string.notif_policy_ask);
                String body = new StringBuilder(pkg).append(" \u2192 ").append(dstStr).append(":").append(port)
                        .append(" (").append(network).append(")").toString();
                PendingIntent pi = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                if (nm != null) {
                    // Each notification takes a new id, so they stack instead of replacing one
                    // another.
                    int id = NotificationState.notificationIds.incrementAndGet();
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "network-events");
                    builder.setSmallIcon(android.R.drawable.ic_dialog_info);
                    builder.setContentTitle(title);
                    builder.setContentText(body);
                    builder.setContentIntent(pi);
                    builder.setAutoCancel(true);
                    nm.notify(id, builder.build());
                }
            }

            // These counters are the ones endFlow later moves if the flow is denied after the
            // fact.
            if (rec.allowed) {
                appRecord.allowedCount.incrementAndGet();
                AppRepository.allowedFlows.incrementAndGet();
            } else {
                appRecord.blockedCount.incrementAndGet();
                AppRepository.blockedFlows.incrementAndGet();
            }
            AppRepository.flush();
            return rec;
        } catch (Throwable thrown) {
            // Every throwable, checked ones included, reaches the caller unchanged; for example,
            // an UnknownHostException from getByAddress on a malformed address.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts the throw
     * without a declaration. Erasure makes the cast a no-op, so the original throwable is thrown;
     * the return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
