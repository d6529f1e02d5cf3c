/*
 * Wraps incoming content from contentInfo.a in a ClipData and builds a payload from it with extra
 * fields and options. It offers that payload to the view through h0.c0_2.h and reports whether
 * that call returned null.
 */
package app.network;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import k0.f_2;

public final class ContentReceiver implements b2.h_2.b_2, i0.d_2, k0.e_2 {

    public final Object target;

    public ContentReceiver(Object target) {
        this.target = target;
    }

    public boolean a(f_2 contentInfo, int flags, Bundle opts) {
        View view = (View) this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        boolean handled = false;
        // Flag bit 1: permission has to be requested before the content is passed on.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                contentInfo.a.b();
            } catch (Exception e) {
                // If the call throws, a warning is logged and false is returned, so nothing
                // reaches the view.
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return handled;
            }
            Parcelable uri = (Parcelable) contentInfo.a.d();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // Copying the bundle leaves the caller's options unchanged when the extra is
                // added.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", uri);
        }
        ClipData clipData = new ClipData(contentInfo.a.getDescription(), new ClipData.Item(contentInfo.a.a()));
        h0.c_2.b_2 aVar;
        // Both builders get the same ClipData and the same value 2, so only the builder type
        // depends on SDK 31.
        if (sdkInt >= 31) {
            aVar = new h0.c_2.a_2(clipData, 2);
        } else {
            h0.c_2.c_3 legacy = new h0.c_2.c_3();
            aVar = legacy;
            legacy.a = clipData;
            legacy.b = 2;
        }
        aVar.c(contentInfo.a.c());
        aVar.b(opts);
        // handled stays false unless h returns null.
        if (h0.c0_2.h(view, aVar.a()) == null) {
            handled = true;
        }
        return handled;
    }
}
