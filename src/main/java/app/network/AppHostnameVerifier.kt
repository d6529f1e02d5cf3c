/*
 * Accepts a host only when the server certificate's names match it, with OkHttp's own match, and
 * records a refusal in Diagnostics.
 */
package app.network

import android.content.Context
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession
import okhttp3.internal.tls.OkHostnameVerifier

class AppHostnameVerifier(private val context: Context) : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        val ok = OkHostnameVerifier.verify(hostname, session)
        if (!ok) {
            Diagnostics.lastError = "hostname mismatch $hostname"
            Diagnostics.log(Diagnostics.lastError)
        }
        return ok
    }
}
