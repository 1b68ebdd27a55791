/*
 * Runs one of a TunnelForwarder's two blocking loops as a Runnable, chosen by kind. Both loops
 * touch flows only inside synchronized(f.lock) and check running again there, so a stop issued
 * while a loop was blocked in read or select ends the loop before any more flow work. The selector
 * loop owns teardown: on every exit it closes all flows and then the selector itself.
 */
package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

/**
 * The forwarder's two loops. kind 0 reads the TUN device: each packet is reassembled, parsed and
 * handed to the TCP, UDP or ICMP handler. kind 1 runs the selector: it registers the channels that
 * new flows queued, serves the ready keys and expires idle flows every few seconds. Both work on
 * the flow map under the forwarder's lock, and end when the forwarder stops running.
 */
public final class LoopRunnable implements Runnable {
    public final TunnelForwarder forwarder;
    public final byte kind;

    public LoopRunnable(TunnelForwarder forwarder, byte kind) {
        this.forwarder = forwarder;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 0 runs the selector loop.
        if (kind == 0) {
            readTun();
        } else {
            select();
        }
    }

    private void readTun() {
        TunnelForwarder f = forwarder;
        CompatWrapper reassembler = new CompatWrapper((byte) 0);
        // 65535 is the largest value a 16-bit IP length field can hold, so one read has room for
        // any packet.
        byte[] buf = new byte[65535];
        while (f.running) {
            int n;
            try {
                // An IOException or end of stream (n < 0) also ends the loop, not only a cleared
                // running flag.
                n = f.tunInput.read(buf);
            } catch (IOException e) {
                break;
            }
            if (n < 0) break;
            // reassemblePacket gives null until a whole packet is available, and the loop then
            // goes back to reading.
            byte[] packet = reassembler.reassemblePacket(n, buf);
            Packet p = packet == null ? null : PacketParser.parse(packet);
            if (p == null) continue;
            // Handling under the lock keeps the selector loop off the same flows, and running is
            // checked again because it may have changed while read was blocked.
            synchronized (f.lock) {
                if (!f.running) break;
                // 6 is TCP and 17 is UDP; the parser lets through only ICMP and ICMPv6 besides
                // these, and both go to rejectIcmp.
                if (p.protocol == 6) {
                    f.handleTcp(p, packet);
                } else if (p.protocol == 17) {
                    f.handleUdp(p, packet);
                } else {
                    f.rejectIcmp(p, p.payloadLength);
                }
            }
        }
    }

    private void select() {
        TunnelForwarder f = forwarder;
        try {
            while (f.running) {
                // The one-second timeout means a stop or a queued registration is noticed within
                // about a second even when no channel is ready.
                f.selector.select(1000);
                synchronized (f.lock) {
                    if (!f.running) break;
                    // Registration happens here on the selector's own thread; pending.second is
                    // the interest set and the flow becomes the key's attachment, which handleKey
                    // receives below.
                    for (Pair pending; (pending = f.pendingRegistrations.poll()) != null; ) {
                        Flow flow = (Flow) pending.first;
                        try {
                            flow.selectionKey = ((SelectableChannel) flow.channel()).register(f.selector, (Integer) pending.second, flow);
                        } catch (IOException e) {
                            // The flow was closed before its channel could be registered.
                        }
                    }
                    Iterator<SelectionKey> ready = f.selector.selectedKeys().iterator();
                    while (ready.hasNext()) {
                        SelectionKey key = ready.next();
                        // The selector never clears its selected-key set, so each key is removed
                        // before handling or it would be served again next round.
                        ready.remove();
                        // A key cancelled since selection, for example when its channel was closed
                        // earlier in this pass, is skipped.
                        if (key.isValid()) f.handleKey(key, (Flow) key.attachment());
                    }
                    // elapsedRealtime is monotonic, so wall-clock changes cannot skip or repeat
                    // cleanups; with lastCleanup at 10000 the next pass runs once now reaches
                    // 15000.
                    long now = SystemClock.elapsedRealtime();
                    if (now - f.lastCleanup >= 5_000) {
                        f.lastCleanup = now;
                        f.expireIdle(now);
                    }
                }
            }
        } catch (IOException e) {
            // The selector failed; the loop ends as on a stop.
        } finally {
            synchronized (f.lock) {
                // A snapshot is iterated so the flow map may change while flows are being closed.
                for (Object flow : CollectionUtils.snapshot(f.flows.values())) f.closeFlow((Flow) flow);
            }
            // The selector is closed only after every flow, whether the loop ended on a stop or on
            // a selector failure.
            try {
                f.selector.close();
            } catch (IOException ignored) {
            }
        }
    }
}
