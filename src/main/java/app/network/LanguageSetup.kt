/*
 * Lays the window out right-to-left for Arabic, the default language, and left-to-right otherwise.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.view.View

object LanguageSetup {
    fun apply(activity: Activity) {
        val lang = activity.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .getString("lang", "").orEmpty().ifBlank { "ar" }
        activity.window.decorView.layoutDirection =
            if (lang.startsWith("ar")) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }
}
