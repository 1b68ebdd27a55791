/*
 * Intercepts IME commitContent calls and hands the committed content to the owner's edit text
 * through the view's content-receiving path. The content's URI and description become a one-item
 * clip. Its link URI and extras are attached through a platform builder on API 31 and newer, or a
 * legacy builder below that. When the IME grants read access, the permission is requested first,
 * and the granted info travels in the extras.
 */
package unnamed;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class InputConnectionWrapperCompat extends InputConnectionWrapper {
    public final ContentReceiverOwner owner;

    public InputConnectionWrapperCompat(InputConnection inputConnection, ContentReceiverOwner owner) {
        super(inputConnection, false);
        this.owner = owner;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        CompatHolder holder = inputContentInfo == null ? null : new CompatHolder(new CompatHolder(inputContentInfo, (byte) 15), (byte) 16);
        ReceivingEditText view = (ReceivingEditText) this.owner.view;
        Bundle extras;
        // Flag bit 1 is the IME's read-URI-permission grant. If requesting that permission fails,
        // the content goes to the wrapped connection untouched.
        if ((flags & 1) != 0) {
            try {
                ((InputContentInfo) ((CompatHolder) holder.value).value).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, bundle);
            }
            InputContentInfo grantedInfo = (InputContentInfo) ((CompatHolder) holder.value).value;
            // Copies the caller's bundle so that adding the content info does not alter it.
            extras = bundle == null ? new Bundle() : new Bundle(bundle);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", grantedInfo);
        } else {
            extras = bundle;
        }
        InputContentInfo contentInfo = (InputContentInfo) ((CompatHolder) holder.value).value;
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentBuilder builder;
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new CompatHolder(clipData, 2);
        } else {
            LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
            builder = legacyBuilder;
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(extras);
        // A null result from the view means it consumed everything, so the commit succeeds.
        // Otherwise the wrapped connection gets a chance to handle the content.
        return ViewTags.receiveContent(view, builder.build()) == null || super.commitContent(inputContentInfo, flags, bundle);
    }
}
