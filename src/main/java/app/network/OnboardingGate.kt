/*
 * Shows the operator's onboarding text once, before sign-in, while the config asks for it and the
 * user has not confirmed it.
 */
package app.network

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.valvolor.softphone.R

object OnboardingGate {
    fun isNeeded(context: Context): Boolean =
        SettingsStore.load(context).onboardingText != null &&
            !context.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
                .getBoolean("onboarding_done", false)

    // True when the dialog took over the activity.
    fun start(activity: Activity): Boolean {
        if (!isNeeded(activity)) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.onboarding_title)
            .setMessage(SettingsStore.load(activity).onboardingText)
            .setCancelable(false)
            .setPositiveButton(R.string.onboarding_confirm) { _, _ ->
                activity.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
                    .putBoolean("onboarding_done", true).apply()
                activity.recreate()
            }
            .show()
        return true
    }
}
