/*
 * Routes font-request results into a text appearance. On success it stores the typeface restyled
 * with the spec's textStyle, and on failure it stores nothing. Both paths set fontResolved before
 * notifying the listener.
 */
package unnamed;

import android.graphics.Typeface;

public final class FontCallbackAdapter extends DnsCodec {
    public final TextAppearanceSpec state;
    public final FontLoadListener callback;

    public FontCallbackAdapter(TextAppearanceSpec state, FontLoadListener callback) {
        this.state = state;
        this.callback = callback;
    }

    @Override
    public final void onFontRequestFailed(int reason) {
        this.state.fontResolved = true;
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearanceSpec spec = this.state;
        Typeface styled = Typeface.create(typeface, spec.textStyle);
        spec.font = styled;
        spec.fontResolved = true;
        this.callback.onFontLoaded(styled, false);
    }
}
