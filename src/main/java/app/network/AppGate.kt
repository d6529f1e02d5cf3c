/*
 * The operator's remote block: when the config blocks this build, the block message replaces the
 * activity's content.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.valvolor.softphone.R

object AppGate {
    fun isBlocked(context: Context): Boolean = SettingsStore.load(context).blocked

    fun showIfBlocked(activity: Activity): Boolean {
        if (!isBlocked(activity)) return false
        val message = SettingsStore.load(activity).blockMessage ?: activity.getString(R.string.app_blocked)
        activity.setContentView(TextView(activity).apply {
            text = message
            gravity = Gravity.CENTER
            textSize = 18f
            setPadding(48, 48, 48, 48)
        })
        return true
    }
}
