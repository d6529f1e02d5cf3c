/*
 * Two lazily created OkHttp clients share one builder recipe. buildSslConfig loads the system
 * trust manager and, when at least one bundled root certificate loads, a second manager built from
 * those roots. It puts both behind a PinnedTrustManager inside an SSLContext. getPinnedClient
 * keeps OkHttp's default hostname verifier, while getSecureClient installs AppHostnameVerifier.
 * verifyPin reads SettingsStore.load on every server check instead of capturing pins at build time.
 */
package app.network

import android.content.Context
import android.util.Base64
import com.valvolor.softphone.R
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Builds HTTP clients that trust the system CAs, fall back to the bundled root certificates,
 * and check the leaf public key against the configured pins.
 */

object TlsClients {
    @Volatile
    private var secureClient: OkHttpClient? = null

    @Volatile
    private var pinnedClient: OkHttpClient? = null

    private val rootCertRes = R.raw.callinity_root_yr

    private val isrgCertRes = R.raw.callinity_isrg_x1

    /**
     * Shared client built from [buildSslConfig], created on first use.
     */
    fun getPinnedClient(context: Context): OkHttpClient {
        // This fast path takes no lock, and @Volatile makes a client published by another thread
        // visible here.
        this.pinnedClient?.let { return it }

        return synchronized(this) {
            // The re-check under the lock means two threads that both miss the fast path build
            // only one client; the synchronized block's value is returned.
            this.pinnedClient ?: run {
                val appContext = context.applicationContext
                val configuration = buildSslConfig(appContext)

                val client = configuration.build()

                pinnedClient = client
                client
            }
        }
    }

    /**
     * Shared client built from [buildSslConfig] with [AppHostnameVerifier] as hostname
     * verifier, created on first use.
     */
    fun getSecureClient(context: Context): OkHttpClient {
        this.secureClient?.let { return it }

        synchronized(this) {
            // Same double-checked pattern; a return inside synchronized exits the function with
            // the client that is already built.
            this.secureClient?.let { return it }

            // The cached client lives as long as this object, so it keeps only the application
            // context and never an Activity.
            val appContext = context.applicationContext
            val configuration = buildSslConfig(appContext)

            configuration.hostnameVerifier(AppHostnameVerifier(appContext))

            val client = configuration.build()

            this.secureClient = client
            return client
        }
    }

    fun buildSslConfig(context: Context): OkHttpClient.Builder {
        val systemTrustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())

        // A null KeyStore makes the factory use the platform's default trusted CAs.
        systemTrustManagerFactory.init(null as KeyStore?)

        val systemTrustManager =
                systemTrustManagerFactory.trustManagers[0] as X509TrustManager

        // Any exception while building the app trust store yields null, and PinnedTrustManager
        // then runs without a fallback.
        val combinedTrustManager =
                runCatching {
                    val appTrustStore =
                            KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                                load(null, null)
                            }

                    val certificateFactory =
                            CertificateFactory.getInstance("X.509")

                    var loadedCertificateCount = 0

                    intArrayOf(
                            rootCertRes,
                            isrgCertRes
                    ).forEach { resourceId ->
                        runCatching {
                            context.resources.openRawResource(resourceId).use { inputStream ->
                                val certificate =
                                        certificateFactory.generateCertificate(inputStream) as
                                                X509Certificate

                                // Aliases come from the count of successful loads, so they stay
                                // contiguous: if the first resource fails, the second is stored as
                                // root0.
                                appTrustStore.setCertificateEntry(
                                        "root$loadedCertificateCount",
                                        certificate
                                )

                                loadedCertificateCount++
                            }
                        }
                    }

                    // With no certificates loaded the store is empty, so no fallback manager is
                    // built.
                    if (loadedCertificateCount == 0) {
                        null
                    } else {
                        val appTrustManagerFactory =
                                TrustManagerFactory.getInstance(
                                        TrustManagerFactory.getDefaultAlgorithm()
                                )

                        appTrustManagerFactory.init(appTrustStore)

                        appTrustManagerFactory.trustManagers[0] as X509TrustManager
                    }
                }.getOrNull()

        val pinnedTrustManager = PinnedTrustManager(
            primary = systemTrustManager,
            context = context,
            fallback = combinedTrustManager
        )

        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(pinnedTrustManager), null)
        }

        return OkHttpClient.Builder().apply {
            // OkHttp needs the same X509TrustManager that backs the socket factory, which it uses
            // to clean certificate chains.
            sslSocketFactory(sslContext.socketFactory, pinnedTrustManager)
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(15, TimeUnit.SECONDS)
            retryOnConnectionFailure(true)
        }
    }

    // Compares the Base64 SHA-256 hash of the leaf public key with the configured pins;
    // without configured pins nothing is checked.
    fun verifyPin(context: Context, chain: Array<X509Certificate>) {
        val pins = SettingsStore.load(context).certificatePins
        if (pins.isEmpty()) return

        // An empty chain or a leaf without an encoded key fails with CertificateException instead
        // of passing.
        val leafKey = chain.firstOrNull()?.publicKey?.encoded
            ?: throw CertificateException("no leaf public key")
        // The pin is Base64 of SHA-256 over the leaf's encoded public key (X.509
        // SubjectPublicKeyInfo), with NO_WRAP so no newline is appended.
        val leafPin = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(leafKey),
            Base64.NO_WRAP
        )

        // Configured pins are trimmed before an exact string comparison, so surrounding whitespace
        // in the config still matches.
        if (pins.any { pinned -> pinned.trim() == leafPin }) return

        Diagnostics.log("certificate pin mismatch")
        throw CertificateException("certificate pin mismatch")
    }

    // Returns the trimmed "CN=…" part of a distinguished name, or the whole name when it has
    // no CN part.
    fun extractCommonName(dn: String): String {
        // Example: "CN=Leaf, O=Org" splits into "CN=Leaf" and " O=Org", and the first trimmed
        // token that starts with CN= gives "CN=Leaf", prefix included.
        return dn.split(",")
            .firstOrNull { token -> token.trim().startsWith("CN=") }
            ?.trim()
            ?: dn
    }
}
