/*
 * Answers platform-version questions: isAtLeastTiramisu combines the release API level with the
 * preview codename, and the object's initializer queries SdkExtensions for several extension
 * numbers through a nested holder. The holder is only reached after an SDK_INT check, so the
 * Android 11 API stays behind that guard.
 */
package app.compat

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi
import java.util.Locale

/**
 * API-level and SDK extension probes.
 */
object SdkCompat {
    // SDK extension versions are read at class initialization; the results are not kept.
    init {
        // Every probe below is gated on SDK_INT >= R because SdkExtensions.getExtensionVersion
        // exists only from Android 11.
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.R) {
            ExtensionVersions.getVersion(Build.VERSION_CODES.R)
        }
        if (sdkInt >= Build.VERSION_CODES.R) {
            ExtensionVersions.getVersion(Build.VERSION_CODES.S)
        }
        if (sdkInt >= Build.VERSION_CODES.R) {
            ExtensionVersions.getVersion(Build.VERSION_CODES.TIRAMISU)
        }
        if (sdkInt >= Build.VERSION_CODES.R) {
            ExtensionVersions.getVersion(SdkExtensions.AD_SERVICES)
        }
    }

    /** True when running on Android 13 or later, or on an Android 13 preview build. */
    val isAtLeastTiramisu: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 &&
                Build.VERSION.CODENAME != "REL" &&
                Build.VERSION.CODENAME.uppercase(Locale.ROOT).compareTo("TIRAMISU") >= 0)

    /**
     * Keeps the android.os.ext.SdkExtensions reference in its own class, so it is only
     * resolved when called on Android 11 (R) or later.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private object ExtensionVersions {
        // Returns the extension version that SdkExtensions reports for the given extension number.
        fun getVersion(extension: Int): Int = SdkExtensions.getExtensionVersion(extension)
    }
}
