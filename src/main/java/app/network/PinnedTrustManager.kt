/*
 * Wraps a primary X509TrustManager with an optional fallback and a public-key pin check. Server
 * validation first records a subject/issuer summary of the chain in Diagnostics. It then runs the
 * primary manager followed by TlsClients.verifyPin. If either throws CertificateException, it
 * retries with the fallback and the same pin check. Client checks use only the primary.
 */
package app.network

import android.content.Context
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class PinnedTrustManager(
    private val primary: X509TrustManager,
    private val context: Context,
    private val fallback: X509TrustManager?
) : X509TrustManager {
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // The result lists the primary's issuers followed by the fallback's, or just the primary's
        // when there is no fallback.
        val base = primary.acceptedIssuers
        val extra = fallback?.acceptedIssuers ?: emptyArray()
        return base + extra
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        primary.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val summary = chain.mapIndexed { index, cert ->
            val subject = TlsClients.extractCommonName(cert.subjectDN.name)
            val issuer = TlsClients.extractCommonName(cert.issuerDN.name)
            "#$index $subject ← $issuer"
        }
        // Clearing before adding means the list holds only the most recent chain; concurrent
        // handshakes can interleave these two calls.
        Diagnostics.tlsChain.clear()
        Diagnostics.tlsChain.addAll(summary)
        Diagnostics.log("tls chain " + summary.joinToString(" | "))

        try {
            primary.checkServerTrusted(chain, authType)
            // A pin mismatch also throws CertificateException, so it leads into the fallback
            // branch, where verifyPin runs again on the same chain.
            TlsClients.verifyPin(context, chain)
            return
        } catch (primaryFailure: CertificateException) {
            if (fallback != null) {
                try {
                    fallback.checkServerTrusted(chain, authType)
                    TlsClients.verifyPin(context, chain)
                    return
                } catch (fallbackFailure: CertificateException) {
                    Diagnostics.lastError =
                        "مرفوض: ${fallbackFailure.message ?: fallbackFailure.javaClass.simpleName}"
                    // The caller receives the primary manager's exception, while lastError
                    // describes the fallback's failure.
                    throw primaryFailure
                }
            } else {
                Diagnostics.lastError = "مرفوض: ${primaryFailure.message ?: "certificate"}"
                throw primaryFailure
            }
        }
    }
}
