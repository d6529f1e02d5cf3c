/*
 * Picks a rate for a dialed number by matching its digits against the digit-prefix keys of a rate
 * table, taken from SettingsStore, else the shared cachedRates, else preference JSON parsed by
 * parseRates and cached, else an empty map.
 */
package app.network

import android.content.Context
import org.json.JSONObject

object RateLookup {
    @Volatile var cachedRates: Map<String, Double>? = null

    private val defaultRates = emptyMap<String, Double>()

    fun parseRates(json: String): Map<String, Double>? {
        return runCatching {
            val obj = JSONObject(json)
            val result = LinkedHashMap<String, Double>()
            for (key in obj.keys()) {
                val v = (obj.opt(key) as? Number)?.toDouble() ?: Double.NaN
                // Only positive numbers under all-digit keys are kept; a missing or non-numeric
                // value becomes NaN and is dropped.
                if (!v.isNaN() && v > 0 && key.all { it.isDigit() }) {
                    result[key] = v
                }
            }
            // An empty table or a parse failure yields null, so findRate falls through to the
            // empty default.
            result.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    fun findRate(context: Context, dialed: String): Double? {
        val normalized = dialed.trim().removePrefix("+")
        val digits = normalized.filter { it.isDigit() }
        if (digits.length < 2) return null

        val map = SettingsStore.load(context).rates
            ?: cachedRates
            ?: context.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
                .getString("rates_json", "")
                ?.takeIf { it.isNotBlank() }
                ?.let { parseRates(it) }
                ?.also { cachedRates = it }
            ?: defaultRates

        // Longest matching prefix wins; the first one found is kept on equal length.
        return map.entries
            .filter { digits.startsWith(it.key) }
            .maxByOrNull { it.key.length }
            ?.value
    }
}
