/*
 * Builds a Context whose resources use the language saved in preferences, falling back to "ar",
 * and holds two helpers that turn integer arrays into strings by XOR with 0x5A.
 * createLocalizedContext also changes the JVM default locale as a side effect.
 */
package app.network

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object LocaleContexts {

    val encodedLiteral: IntArray = intArrayOf(
                41, 51, 42, 116, 57, 59, 54, 54, 44, 63, 40, 41, 63, 116, 53, 52, 54, 51, 52, 63)

    fun decodeLiteralArray(): String {
        // copyOf(20) covers the whole 20-entry array; a shorter array would be zero-padded and a
        // longer one truncated. Each value is XORed with 0x5A, and only its low byte is kept
        // before UTF-8 decoding.
        val encryptedCharacters = encodedLiteral.copyOf(20)
        val bytes = ByteArray(encryptedCharacters.size)

        for (index in encryptedCharacters.indices) {
            bytes[index] = (encryptedCharacters[index] xor 0x5A).toByte() //decrypt process
        }

        return String(bytes, Charsets.UTF_8)
    }

    fun createLocalizedContext(context: Context): ContextWrapper {
        val sharedPreferences =
            context.getSharedPreferences(
                "valvolor_phone",
                Context.MODE_PRIVATE
            )

        val selectedLanguageCode =
            sharedPreferences.getString(
                "lang",
                ""
            ).orEmpty()

        // A missing key reads as "", so a missing, empty or whitespace-only value selects "ar".
        val languageCode =
            if (selectedLanguageCode.isBlank()) {
                "ar"
            } else {
                selectedLanguageCode
            }

        val locale = Locale(languageCode)

        // Setting the process-wide default makes Locale-dependent formatting outside the returned
        // Context follow the chosen language too.
        Locale.setDefault(locale)

        // Working on a copy leaves the original Context's configuration untouched.
        val configuration = Configuration(context.resources.configuration)

        configuration.setLocale(locale)

        configuration.setLocales(
            LocaleList(locale)
        )

        configuration.setLayoutDirection(locale)

        // createConfigurationContext returns a new Context with the changed configuration, and the
        // wrapper gives callers a ContextWrapper.
        return ContextWrapper(
            context.createConfigurationContext(configuration)
        )
    }

    fun decodeLiteral(): String {
        val encodedBytes = intArrayOf(
            98,
            110,
            116,
            98,
            116,
            107,
            105,
            110,
            116,
            99
        )

        val result = ByteArray(encodedBytes.size)

        for (i in encodedBytes.indices) {
            result[i] = (encodedBytes[i] xor 0x5A).toByte() //decrypt process
        }

        return String(result, Charsets.UTF_8)
    }
}
