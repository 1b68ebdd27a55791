// Stands in for emoji2's background metadata load, which CompatWrapper starts; no emoji font is bundled here.
package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

public final class MetadataLoadTask implements Runnable {
    public final CompatWrapper loader;
    public final DnsCodec callback;
    public final ThreadPoolExecutor executor;

    public MetadataLoadTask(CompatWrapper loader, DnsCodec callback, ThreadPoolExecutor executor) {
        this.loader = loader;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void run() {
        // With no metadata font to read, the load fails (FontsContract's FAIL_REASON_FONT_LOAD_ERROR).
        try {
            callback.onFontRequestFailed(-3);
        } finally {
            executor.shutdown();
        }
    }
}
