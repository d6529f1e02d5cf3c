/*
 * Turns a balance response body into a typed result by trying a bare number, then JSON keys, then
 * a "Balance:" text line, and the first form that yields a number wins. Any Throwable from the
 * JSON step is swallowed, so the text form still gets its turn. Only when all three fail is Err
 * returned.
 */
package com.valvolor.softphone

import org.json.JSONObject

internal object BalanceParser {
    internal sealed class BalanceResult {
        data class Ok(val balance: Double, val currency: String) : BalanceResult()
        data class Err(val message: String, val notFound: Boolean) : BalanceResult()
    }

    fun parseBalance(body: String): BalanceResult {
        val b = body.trim()
        // Plain number first, then JSON: {"balance": "123.45"} / {"data": {"balance": ...}} /
        // {"credit": ...}.
        if (Regex("^-?\\d+(\\.\\d+)?\$").find(b) != null) {
            return BalanceResult.Ok(b.toDouble(), "")
        }
        try {
            val json = JSONObject(body)
            // Keys are tried in this order, and each may hold a number directly or a nested object
            // with "balance".
            for (key in listOf("balance", "credit", "data")) {
                if (json.has(key)) {
                    val s = json.optString(key, "")
                    s.toDoubleOrNull()?.let { return BalanceResult.Ok(it, "") }
                    val nested = json.opt(key) as? JSONObject
                    nested?.optString("balance", "")?.toDoubleOrNull()?.let {
                        return BalanceResult.Ok(it, "")
                    }
                }
            }
        } catch (_: Throwable) {
            // fall through to text parse
        }
        // Text fallback: "Balance: 12.34 USD"
        Regex(
            "^Balance\\s*:\\s*(-?\\d+(\\.\\d+)?)\\s*([A-Za-z]{3})?\$",
            RegexOption.IGNORE_CASE,
        ).find(b)
            ?.let {
                val num = it.groupValues[1]
                // Group 3 is the optional currency and is empty when absent, so "balance : -3.5
                // eur" gives Ok(-3.5, "eur").
                num.toDoubleOrNull()?.let { v -> return BalanceResult.Ok(v, it.groupValues[3]) }
            }
        // Every failure here sets notFound to false.
        return BalanceResult.Err("unavailable", notFound = false)
    }
}
