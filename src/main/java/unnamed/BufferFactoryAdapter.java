package unnamed;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The computeIfAbsent function that opens a FragmentBuffer with the header its initialiser gives:
 * kind 0 for IPv4 (StringIntQueryTask), kind 1 for IPv6 (Ipv6FragmentInit).
 */
public final class BufferFactoryAdapter implements Function<Object, FragmentBuffer> {
    public final Supplier<byte[]> headerInit;
    public final byte kind;

    public BufferFactoryAdapter(Supplier<byte[]> headerInit, byte kind) {
        this.headerInit = headerInit;
        this.kind = kind;
    }

    @Override
    public FragmentBuffer apply(Object key) {
        return new FragmentBuffer(headerInit.get());
    }
}
