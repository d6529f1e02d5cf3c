/*
 * Thin wrappers that put android.util.Size and SizeF values into a Bundle under a key, marked as
 * needing API 21 so lint flags callers on older levels.
 */
package app.compat

import android.os.Build
import android.os.Bundle
import android.util.Size
import android.util.SizeF
import androidx.annotation.RequiresApi

object BundleSizes {
    /** Stores a Size inside the Bundle. */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun putSize(bundle: Bundle, key: String, size: Size) {
        bundle.putSize(key, size)
    }

    /** Stores a SizeF inside the Bundle. */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun putSizeF(bundle: Bundle, key: String, value: SizeF) {
        bundle.putSizeF(key, value)
    }
}
