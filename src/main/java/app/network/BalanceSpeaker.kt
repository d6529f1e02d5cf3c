/*
 * Speaks the balance, and the minutes it buys when known, in the saved language.
 */
package app.network

import android.app.Activity
import android.content.Context
import android.speech.tts.TextToSpeech
import com.valvolor.softphone.R
import java.util.Locale

/**
 * Shares one TextToSpeech engine across speak calls; the init listener ignores the result.
 */
class BalanceSpeaker(private val activity: Activity) {
    val engine = TextToSpeech(activity) {}

    fun speak(balance: Double, minutes: Double?) {
        // A missing or blank saved language falls back to "ar", the same default LanguageSetup
        // uses.
        val lang = activity.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .getString("lang", "").orEmpty().ifBlank { "ar" }
        runCatching { engine.language = Locale(lang) }
        // Locale.US keeps a dot as the decimal mark in any language, so 25.5 is spoken from
        // "25.50".
        var text = activity.getString(R.string.speak_balance, String.format(Locale.US, "%.2f", balance))
        // toInt cuts the minutes rather than rounding them, so 510.9 is spoken as "510".
        if (minutes != null) text += " " + activity.getString(R.string.speak_minutes, minutes.toInt().toString())
        // QUEUE_FLUSH drops anything still queued, so repeated presses speak only the newest
        // balance.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "balance")
    }
}
