/*
 * The operator config: the last config JSON fetched from the operator API, kept as one text in the
 * "valvolor_phone" preferences, with a default for every missing key. load reads it on each call,
 * so a refresh is seen at once; refresh fetches a new one and keeps the stored one on any failure.
 */
package app.network

import android.content.Context
import okhttp3.Request
import org.json.JSONObject

object SettingsStore {
    private const val KEY = "operator_config"

    class Config(
        val apiBase: String,
        val serverHost: String,
        val fallbackHost: String?,
        val defaultTransport: String,
        val ports: Map<String, Int>,
        val welcomeText: String?,
        val operatorName: String?,
        val flags: Map<String, Boolean>,
        val rates: Map<String, Double>?,
        val certificatePins: List<String>,
        val blocked: Boolean,
        val blockMessage: String?,
        val onboardingText: String?,
    )

    fun load(context: Context): Config {
        val stored = context.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .getString(KEY, "").orEmpty()
        val o = runCatching { JSONObject(stored) }.getOrElse { JSONObject() }
        // A missing fallback key gives the built-in fallback; a blank one gives none.
        val serverHost = o.text("serverHost") ?: LocaleContexts.decodeLiteralArray()
        val fallbackHost = if (o.has("fallbackHost")) o.text("fallbackHost") else LocaleContexts.decodeLiteral()
        val ports = o.optJSONObject("ports")
        val flags = o.optJSONObject("flags")
        val pins = o.optJSONArray("certificatePins")
        return Config(
            apiBase = (o.text("apiBase") ?: "https://$serverHost").trimEnd('/'),
            serverHost = serverHost,
            fallbackHost = fallbackHost,
            defaultTransport = (o.text("defaultTransport") ?: "udp").lowercase(),
            ports = ports?.keys()?.asSequence()?.associateWith { ports.optInt(it) } ?: emptyMap(),
            welcomeText = o.text("welcomeText"),
            operatorName = o.text("operatorName"),
            flags = flags?.keys()?.asSequence()?.associateWith { flags.optBoolean(it) } ?: emptyMap(),
            rates = o.optJSONObject("rates")?.let { RateLookup.parseRates(it.toString()) },
            certificatePins = (0 until (pins?.length() ?: 0)).map { pins!!.optString(it) },
            blocked = o.optBoolean("blocked", false),
            blockMessage = o.text("blockMessage"),
            onboardingText = o.text("onboardingText"),
        )
    }

    fun refresh(context: Context): Boolean = runCatching {
        val url = "${load(context).apiBase}/config.json"
        val request = Request.Builder().url(url).build()
        TlsClients.getSecureClient(context).newCall(request).execute().use { response ->
            Diagnostics.recordConfigAttempt("$url ${response.code}")
            val body = response.body?.string().orEmpty()
            // Only a successful answer that parses as JSON replaces the stored config.
            if (!response.isSuccessful) return@runCatching false
            JSONObject(body)
            context.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
                .putString(KEY, body).apply()
            true
        }
    }.getOrDefault(false)

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }
}
