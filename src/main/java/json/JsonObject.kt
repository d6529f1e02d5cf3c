/*
 * A JSON object read from its text on the platform's org.json. Nested objects come back as
 * JsonObject, JSON null as null.
 */
package json

import org.json.JSONObject

class JsonObject private constructor(private val source: JSONObject) {
    constructor(text: String) : this(JSONObject(text))

    val map: Map<String, Any?> by lazy { source.keys().asSequence().associateWith { get(it) } }

    fun get(key: String): Any? = when (val v = source.opt(key)) {
        is JSONObject -> JsonObject(v)
        JSONObject.NULL -> null
        else -> v
    }

    // Any value is read as its text; fallback when the key is missing.
    fun getString(key: String, fallback: String): String? = source.optString(key, fallback)

    fun optNumber(key: String): Number? = source.opt(key) as? Number
}
