/*
 * The registration routes of the operator config: its server host, then its fallback host, each
 * with the transports udp, tcp and tls, the config's default transport first. routeIndex is shared
 * by the login and main screens, which set it back to 0 to start a fresh round.
 */
package app.network

import android.content.Context

object RouteSelector {
    @Volatile
    var routeIndex: Int = 0

    private fun routes(context: Context): List<Pair<String, String>> {
        val config = SettingsStore.load(context)
        val transports = (listOf(config.defaultTransport) + listOf("udp", "tcp", "tls")).distinct()
        return listOfNotNull(config.serverHost, config.fallbackHost).distinct()
            .flatMap { host -> transports.map { host to it } }
    }

    fun currentRoute(context: Context): Pair<String, String> =
        routes(context).let { it[routeIndex.coerceIn(0, it.size - 1)] }

    // Moves to the next route; false when none is left.
    fun advance(context: Context): Boolean {
        if (routeIndex + 1 >= routes(context).size) return false
        routeIndex++
        return true
    }

    fun portFor(context: Context, transport: String): Int =
        SettingsStore.load(context).ports[transport.lowercase()]
            ?: if (transport.lowercase() == "tls") 5061 else 5060
}
