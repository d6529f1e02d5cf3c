/*
 * Holds process-wide diagnostic state that network code writes and other code reads: status
 * strings, attempt counters, the last TLS chain summary and the last error. Scalar fields are
 * @Volatile, so a write on one thread is visible to readers on another, and the lists use
 * synchronized wrappers.
 */
package app.network

import android.util.Log
import java.util.Collections

object Diagnostics {
    @Volatile
    var fetchStatus: String = "not fetched"
    @Volatile
    var statusDetail: String = ""
    @Volatile
    var checkStatus: String = "not checked"
    @Volatile
    var maxAttempts: Int = 3
    @Volatile
    var attempts: Int = 0
    @Volatile
    var configSource: String = "unknown"

    @Volatile
    var callStatusText: String = "لا توجد مكالمة"

    @Volatile
    var registrationStatusText: String = "\u0644\u0645 \u064a\u064f\u0633\u062c\u064e\u0651\u0644 \u0628\u0639\u062f"

    // Synchronized so that entries can be added from any thread.
    val configAttempts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val tlsChain: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Volatile
    var lastError: String = "none"

    // First 300 characters of the last balance response body.
    @Volatile
    var body: String = ""

    fun recordConfigAttempt(line: String) {
        this.configAttempts.add(line)
        log("config attempt $line")
    }

    fun log(message: String) {
        // runCatching keeps a failing Log call, as in local JVM tests where android.util.Log is
        // not implemented, from propagating to the caller.
        runCatching { Log.i("SoftphoneDiag", message) }
    }
}
