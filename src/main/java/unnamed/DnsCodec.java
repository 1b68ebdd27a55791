package unnamed;

import android.graphics.Typeface;

/**
 * DNS message reading for the engine. Instances are the callbacks of the emoji and font loaders;
 * like the library's callbacks they ignore both outcomes unless a subclass answers them.
 */
public class DnsCodec {
    public void onFontRetrieved(Typeface typeface) {
    }

    public void onFontRequestFailed(int reason) {
    }
}
