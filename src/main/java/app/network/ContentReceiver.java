/*
 * Wraps incoming IME content in a ClipData and builds a payload from it with extra fields and
 * options. It offers that payload to the view through ViewCompat.performReceiveContent and
 * reports whether that call returned null.
 */
package app.network;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class ContentReceiver implements InputConnectionCompat.OnCommitContentListener {

    public final Object target;

    public ContentReceiver(Object target) {
        this.target = target;
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat contentInfo, int flags, Bundle opts) {
        View view = (View) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        boolean handled = false;
        // With the read-permission flag, permission is requested before the content is passed on.
        if (sdkInt >= Build.VERSION_CODES.N_MR1
                && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                contentInfo.requestPermission();
            } catch (Exception e) {
                // If the call throws, a warning is logged and false is returned, so nothing
                // reaches the view.
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return handled;
            }
            Parcelable uri = (Parcelable) contentInfo.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copying the bundle leaves the caller's options unchanged when the extra is
                // added.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", uri);
        }
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentInfoCompat.Builder builder =
                new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(opts);
        // handled stays false unless performReceiveContent returns null.
        if (ViewCompat.performReceiveContent(view, builder.build()) == null) {
            handled = true;
        }
        return handled;
    }
}
