/*
 * Holds the state the forwarder keeps for one terminated TCP connection: sequence counters for
 * both directions, the app's window and scale, a write queue with a byte count, a DNS carry
 * buffer, and flags for connect, close, shutdown and sniffing progress. The fields are plain and
 * unsynchronized, so they are read and written under whatever lock the forwarder holds while
 * handling the flow.
 */
package unnamed;

import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * A TCP connection the forwarder terminates: the app's side is spoken as packets on the TUN
 * device, the server's side is the socket channel.
 */
public final class TcpFlow extends Flow {
    public final SocketChannel socketChannel;
    public final WriteQueue writeQueue = new WriteQueue();
    /** Next sequence number expected from the app. */
    public int rcvNxt;
    /** Oldest sequence number sent to the app and not yet acknowledged. */
    public int sndUna;
    /** Next sequence number to send to the app. */
    public int sndNxt;
    public int windowScale;
    /** The app's receive window, in bytes. */
    public int sendWindow = 65535;
    public boolean windowBlocked;
    public boolean connected;
    public boolean finReceived;
    public boolean serverClosed;
    public boolean shutdownPending;
    public boolean sniffed;
    public boolean inboundDropped;
    public int queuedBytes;
    /** DNS-over-TCP bytes of a message not yet complete. */
    public byte[] dnsCarry = new byte[0];

    public TcpFlow(FlowKey key, byte version, byte[] srcAddr, byte[] dstAddr, int srcPort, int dstPort,
                   ConnectionOwner owner, FlowRecord record, SocketChannel socketChannel) {
        super(key, version, srcAddr, dstAddr, srcPort, dstPort, owner, record);
        this.socketChannel = socketChannel;
    }

    @Override
    public AbstractInterruptibleChannel channel() {
        // Returning the socket channel lets the selector loop register it, with this flow as the
        // key's attachment that handleKey later receives.
        return socketChannel;
    }
}
