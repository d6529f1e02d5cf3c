/*
 * Reads and writes login data in a private SharedPreferences file: the username as trimmed plain
 * text, the password as AES-GCM ciphertext under a key from SecretKeyProvider, and a cached
 * balance record. A stored password without the "v1:" prefix is returned as is. Any decoding or
 * decryption failure reads as an empty password.
 */
package app.network

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

object CredentialStore {
    fun loadUsername(context: Context): String {
        return context.getSharedPreferences(
            "valvolor_phone",
            Context.MODE_PRIVATE
        ).getString("username", "").orEmpty()
    }

    /**
     * Only the save trims; loadUsername returns whatever is stored.
     */
    fun saveUsername(context: Context, username: String) {
        context.getSharedPreferences(
            "valvolor_phone",
            Context.MODE_PRIVATE
        ).edit()
            .putString("username", username.trim())
            .apply()
    }

    fun loadPassword(context: Context): String {
        val storedValue = context.getSharedPreferences(
            "valvolor_phone",
            Context.MODE_PRIVATE
        ).getString("password", "").orEmpty()

        if (storedValue.isEmpty()) return ""
        if (!storedValue.startsWith("v1:")) return storedValue

        return runCatching {
            val encryptedBytes = Base64.decode(
                storedValue.removePrefix("v1:"),
                Base64.NO_WRAP
            )
            // Twelve bytes or fewer cannot hold the 12-byte IV plus ciphertext. Because
            // runCatching is inline, this return exits loadPassword directly with "".
            if (encryptedBytes.size <= 12) return ""

            // A missing key likewise returns "" straight from loadPassword.
            val key = SecretKeyProvider.getOrCreateKey() ?: return ""

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV and 128 is the tag length in bits; doFinal verifies
            // the tag and throws on altered data or a wrong key, which getOrDefault turns into "".
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(128, encryptedBytes, 0, 12)
            )

            String(
                cipher.doFinal(
                    encryptedBytes,
                    12,
                    encryptedBytes.size - 12
                ),
                Charsets.UTF_8
            )
        }.getOrDefault("")
    }

    // Stored as "v1:" followed by Base64 of the 12-byte IV and the AES-GCM ciphertext.
    fun savePassword(context: Context, password: String) {
        val editor = context.getSharedPreferences(
            "valvolor_phone",
            Context.MODE_PRIVATE
        ).edit()

        if (password.isEmpty()) {
            editor.putString("password", "").apply()
            return
        }

        runCatching {
            // return@runCatching "" is a successful result, so a missing key stores an empty
            // password, the same outcome as a cipher failure in onFailure.
            val key = SecretKeyProvider.getOrCreateKey() ?: return@runCatching ""

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed for encryption, so the provider generates a fresh one, which is read
            // back through cipher.iv and stored ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key)

            val initializationVector = cipher.iv
            val encryptedBytes = cipher.doFinal(
                password.toByteArray(Charsets.UTF_8)
            )

            "v1:" + Base64.encodeToString(
                initializationVector +
                        encryptedBytes,
                Base64.NO_WRAP
            )
        }.onSuccess { encodedValue ->
            editor.putString("password", encodedValue).apply()
        }.onFailure {
            editor.putString("password", "").apply()
        }
    }

    fun loadLastBalance(context: Context, forUser: String): Triple<Double, String, Long>? {
        val encodedBalance = context.getSharedPreferences(
            "valvolor_phone",
            Context.MODE_PRIVATE
        ).getString("last_balance", "").orEmpty()

        // The record is user|balance|currency|timestamp. Example: "u1|12.5|EUR|0" for user u1
        // gives Triple(12.5, "EUR", 0). A record without exactly four fields, or one for another
        // user, gives null.
        val parts = encodedBalance.split("|")
        if (parts.size != 4 || parts[0] != forUser) return null

        val balance = parts[1].toDoubleOrNull() ?: return null
        val currency = parts[2]
        // An unparsable timestamp becomes 0 and the record is still returned, whereas an
        // unparsable balance gives null.
        val timestamp = parts[3].toLongOrNull() ?: 0L

        return Triple(balance, currency, timestamp)
    }
}
