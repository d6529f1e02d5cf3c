/*
 * Robolectric unit tests that each call one helper of the app with inputs placed in shared
 * preferences or the stored operator config, then check what it returns, what Diagnostics recorded
 * or what a view shows. The cases cover stored credentials, TLS trust and pinning against the
 * local operator server, balance and rate parsing, drawable wrapping, keyboard content input and
 * SIP re-registration. Several helpers keep state between calls, so tests set it explicitly: the
 * secure client is cleared by reflection, lastError is reset before a check, and each request gets
 * a fresh connection pool so it makes a new handshake.
 */
package com.valvolor.softphone

import android.app.Activity
import android.content.ClipDescription
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.compat.BundleSizes
import app.compat.SdkCompat
import app.network.ContentReceiver
import app.network.CredentialStore
import app.network.DeferredViewAction
import app.network.Diagnostics
import app.network.PinnedTrustManager
import app.network.RateLookup
import app.network.RegisterAction
import app.network.TlsClients
import com.valvolor.softphone.BalanceParser.BalanceResult.Err
import com.valvolor.softphone.BalanceParser.BalanceResult.Ok
import graphics.DrawableWrapper
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PartsTest : Harness() {
    @Test
    fun credentialStore() {
        CredentialStore.savePassword(app, "s3cret")
        val stored = prefs.getString("password", "")!!
        // The stored form must carry the v1: prefix and must not contain the plaintext, yet
        // loading must give the plaintext back.
        assertTrue(stored.startsWith("v1:") && !stored.contains("s3cret"))
        assertEquals("s3cret", CredentialStore.loadPassword(app))
        val bytes = Base64.decode(stored.removePrefix("v1:"), Base64.NO_WRAP)
        // Changing only the last decoded byte keeps the value valid Base64, so loading fails
        // because of the payload itself and not because of decoding.
        bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
        // A value without the v1: prefix is returned as it stands, while a too-short payload and
        // the altered one both load as an empty string instead of throwing.
        for ((value, expected) in listOf("plain" to "plain", "v1:AAAA" to "",
                "v1:" + Base64.encodeToString(bytes, Base64.NO_WRAP) to "")) {
            prefs.edit().putString("password", value).commit()
            // The stored value is the assertion message, so a failure names the case that broke.
            assertEquals(value, expected, CredentialStore.loadPassword(app))
        }
        // last balance record: user|balance|currency|timestamp
        prefs.edit().putString("last_balance", "alice|12.5|EUR|1700").commit()
        // The record belongs to one user, so asking for bob with alice's record gives null.
        assertEquals(Triple(12.5, "EUR", 1700L), CredentialStore.loadLastBalance(app, "alice"))
        assertNull(CredentialStore.loadLastBalance(app, "bob"))
        // A timestamp that is not a number falls back to 0 while the balance and currency still
        // load.
        prefs.edit().putString("last_balance", "alice|1.5|USD|x").commit()
        assertEquals(Triple(1.5, "USD", 0L), CredentialStore.loadLastBalance(app, "alice"))
        // A balance that is not a number, or a record with only three fields, makes the whole load
        // null.
        for (bad in listOf("alice|x|EUR|1", "alice|12.5|EUR")) {
            prefs.edit().putString("last_balance", bad).commit()
            assertNull(bad, CredentialStore.loadLastBalance(app, "alice"))
        }
    }

    @Test
    fun tlsClients() {
        // The field is static, which is why set works with a null receiver; clearing it makes
        // getSecureClient build a client for this test's app.
        val cache = TlsClients::class.java.getDeclaredField("secureClient").apply { isAccessible = true }
        cache.set(null, null) // a client cached by an earlier test holds that test's Application
        try {
            val url = operator.baseUrl() + "/rates.json"
            // Each client gets its own ConnectionPool so no pooled connection is reused, and every
            // request makes a new handshake that sees the current pin config.
            fun fresh() = TlsClients.getSecureClient(app).newBuilder().connectionPool(ConnectionPool()).build()
            fun get(c: OkHttpClient, u: String = url) = c.newCall(Request.Builder().url(u).build()).execute()
            // The leaf certificate comes from the live handshake so the pin below is computed from
            // what the server really presents.
            val leaf = get(fresh()).use {
                assertEquals(200, it.code)
                it.handshake!!.peerCertificates[0] as X509Certificate
            }
            // Entry 0 of the recorded chain names the localhost leaf and, after the arrow, the
            // test root.
            assertEquals("#0 CN=localhost ← CN=Valvolor Test Root", Diagnostics.tlsChain[0])
            // pins: a matching one (trimmed) passes, another is refused
            val pin = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded), Base64.NO_WRAP)
            storeConfig("certificatePins" to JSONArray(listOf(" $pin ")))
            get(fresh()).use { assertEquals(200, it.code) }
            storeConfig("certificatePins" to JSONArray(listOf("AAAA")))
            // With only a pin that cannot match, the handshake fails, and lastError must carry the
            // refusal prefix plus the reason.
            assertThrows(SSLHandshakeException::class.java) { get(fresh()) }
            assertEquals("مرفوض: certificate pin mismatch", Diagnostics.lastError)
            // without a fallback the primary's refusal stands
            val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
            // Reset first so the assertion below proves the refusal itself wrote lastError.
            Diagnostics.lastError = "none"
            assertThrows(CertificateException::class.java) {
                PinnedTrustManager(system, app, null).checkServerTrusted(arrayOf(leaf), "RSA")
            }
            assertTrue(Diagnostics.lastError.startsWith("مرفوض: "))
            // a name the certificate doesn't hold
            storeConfig()
            val wrong = fresh().newBuilder().dns(object : Dns {
                override fun lookup(hostname: String) = listOf(InetAddress.getByName("127.0.0.1"))
            }).build()
            assertThrows(SSLPeerUnverifiedException::class.java) {
                get(wrong, "https://wrong.test:${operator.port()}/rates.json")
            }
            // Unlike the pin refusal, this message has no prefix and names the requested host.
            assertEquals("hostname mismatch wrong.test", Diagnostics.lastError)
        } finally {
            cache.set(null, null)
        }
    }

    @Test
    fun balanceParser() {
        // Ok holds the value and a second field that stays empty unless text such as USD follows
        // the number. Spaces around a bare number are ignored, a quoted JSON balance is read as a
        // number, data.balance is found when nested, an unusable balance falls back to credit, a
        // top-level balance wins over data.balance (2, not 1), and a Balance label with a colon
        // gives the number plus its trailing code.
        val ok = mapOf(
            " 42.5 " to Ok(42.5, ""), "-3" to Ok(-3.0, ""),
            """{"balance": "12.34"}""" to Ok(12.34, ""),
            """{"data": {"balance": 7}}""" to Ok(7.0, ""),
            """{"balance": "n/a", "credit": 5}""" to Ok(5.0, ""),
            """{"data": {"balance": 1}, "balance": 2}""" to Ok(2.0, ""),
            "Balance: 12.34 USD" to Ok(12.34, "USD"), "balance :-3.5" to Ok(-3.5, ""),
        )
        for ((body, expected) in ok) assertEquals(body, expected, BalanceParser.parseBalance(body))
        // An empty body, a JSON null balance, a label without a colon and a comma decimal all give
        // the same Err with false.
        for (body in listOf("", """{"balance": null}""", "Balance 12", "12,5")) {
            assertEquals(body, Err("unavailable", false), BalanceParser.parseBalance(body))
        }
    }

    @Test
    fun rateLookup() {
        // Only digit keys with positive numeric values survive parsing: x1 (not digits), 7 (zero),
        // 8 (negative) and 9 (a string) are dropped, as the next assertion expects.
        val rates = """{"1": 0.02, "44": 0.03, "4420": 0.05, "x1": 1, "7": 0, "8": -1, "9": "0.5"}"""
        assertEquals(mapOf("1" to 0.02, "44" to 0.03, "4420" to 0.05), RateLookup.parseRates(rates))
        // An empty object or text that is not JSON gives null, not an empty map.
        assertNull(RateLookup.parseRates("{}"))
        assertNull(RateLookup.parseRates("nope"))
        prefs.edit().putString("rates_json", rates).commit()
        // The longest prefix wins: " +44 20 7946 0000" becomes 442079460000, which matches 4420
        // before 44, giving 0.05.
        assertEquals(0.05, RateLookup.findRate(app, " +44 20 7946 0000")!!, 0.0)
        // The first lookup has filled the cache.
        assertNotNull(RateLookup.cachedRates)
        // 4412 matches only the 44 prefix, giving 0.03.
        assertEquals(0.03, RateLookup.findRate(app, "4412")!!, 0.0)
        assertEquals(0.02, RateLookup.findRate(app, "+1 555")!!, 0.0)
        // A number that is only the prefix digits gives null even though 1 is a key, whereas 1555
        // matched it above.
        assertNull(RateLookup.findRate(app, "+1"))
        // No key is a prefix of 331, so there is no rate.
        assertNull(RateLookup.findRate(app, "33 1"))
        // Config rates replace the stored table instead of merging with it and the cache:
        // otherwise 4420 would still match its own 0.05, not 44's 0.5.
        storeConfig("rates" to JSONObject(mapOf("44" to 0.5)))
        assertEquals(0.5, RateLookup.findRate(app, "4420")!!, 0.0)
    }

    @Test
    fun compat() {
        // The run must be on API 33 or later.
        assertTrue(SdkCompat.isAtLeastTiramisu)
        val b = Bundle()
        BundleSizes.putSize(b, "s", Size(3, 4))
        BundleSizes.putSizeF(b, "f", SizeF(1.5f, 2f))
        assertEquals(Size(3, 4), b.getSize("s"))
        assertEquals(SizeF(1.5f, 2f), b.getSizeF("f"))
    }

    /**
     * Records what a wrapper forwards (draw calls, alpha, tint list) and reports itself stateful
     * so the wrapper's isStateful and setState reach it.
     */
    private class Probe : Drawable() {
        var drawn = 0
        var alphaSet = -1
        var tint: ColorStateList? = null
        override fun draw(canvas: Canvas) { drawn++ }
        override fun setAlpha(alpha: Int) { alphaSet = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        override fun setTintList(tint: ColorStateList?) { this.tint = tint }
        override fun isStateful() = true
        override fun getOpacity() = PixelFormat.OPAQUE
    }

    @Test
    fun drawableWrapper() {
        val inner = Probe()
        val wrapper = DrawableWrapper(inner)
        wrapper.draw(Canvas())
        wrapper.setBounds(0, 0, 48, 48)
        wrapper.alpha = 80
        wrapper.setTint(Color.RED)
        assertEquals(1, inner.drawn)
        assertEquals(Rect(0, 0, 48, 48), inner.bounds)
        assertEquals(80, inner.alphaSet)
        // Drawable.setTint passes a one-color ColorStateList to setTintList, which Probe keeps, so
        // its default color is red.
        assertEquals(Color.RED, inner.tint!!.defaultColor)
        // The state is set on the inner drawable directly, and the wrapper must report it as its
        // own.
        inner.state = intArrayOf(android.R.attr.state_pressed)
        assertTrue(wrapper.isStateful && wrapper.state.contentEquals(intArrayOf(android.R.attr.state_pressed)))
        var invalidated: Drawable? = null
        val host = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) { invalidated = who }
            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
            override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
        }
        // Once the wrapper has a host, an invalidation raised by the inner drawable must reach the
        // host with the wrapper, not the inner drawable, as its source.
        wrapper.callback = host
        inner.invalidateSelf()
        assertSame(wrapper, invalidated)
        val pressed = ColorDrawable(Color.RED)
        val states = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            // StateListDrawable picks the first entry that matches, and the empty set matches
            // every state, so the pressed entry must be added first.
            addState(intArrayOf(), ColorDrawable(Color.GRAY))
        }
        val stateWrapper = DrawableWrapper(states)
        // setState gives true because the shown drawable changes from gray to the pressed one, and
        // current exposes the inner drawable's choice.
        assertTrue(stateWrapper.setState(intArrayOf(android.R.attr.state_pressed)))
        assertSame(pressed, stateWrapper.current)
    }

    @Test
    fun contentReceiver() {
        val view = View(app)
        var got: ContentInfoCompat? = null
        var consume = true
        // Returning null tells ViewCompat that all of the payload was handled; returning it hands
        // the payload back unhandled, which consume switches between.
        ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*")) { _, p -> got = p; if (consume) null else p }
        val uri = Uri.parse("content://com.example/img/1")
        val info = InputContentInfoCompat(uri, ClipDescription("pic", arrayOf("image/png")), null)
        // With flags 0 the listener takes the content, so the call gives true and the payload
        // carries the URI as a clip item and the input-method source.
        assertTrue(ContentReceiver(view).onCommitContent(info, 0, null))
        assertEquals(uri, got!!.clip.getItemAt(0).uri)
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, got!!.source)
        // flag 1 asks for permission and adds the content info to a copy of the options
        val key = "androidx.core.view.extra.INPUT_CONTENT_INFO"
        val opts = Bundle().apply { putString("k", "v") }
        consume = false
        // Now the listener hands the payload back, so the call gives false while the listener
        // still sees the caller's extras.
        assertFalse(ContentReceiver(view).onCommitContent(info, 1, opts))
        assertEquals("v", got!!.extras!!.getString("k"))
        assertNotNull(got!!.extras!!.getParcelable<Parcelable>(key))
        assertFalse(opts.containsKey(key))
    }

    @Test
    fun deferredKeyboard() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(activity)
        activity.setContentView(edit)
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        assertFalse(imm.isSoftInputVisible)
        // Run directly, not posted, so the soft input must already be visible when run returns.
        DeferredViewAction(edit, false, 2).run()
        assertTrue(imm.isSoftInputVisible)
    }

    @Test
    fun registerRefresh() {
        signedIn()
        val activity = start(MainActivity::class.java)
        val sip = activity.sip
        waitFor("registered") { sip.registrationState == RegistrationState.Ok }
        val seen = mutableListOf<RegistrationState>()
        // Adding while holding the list's monitor keeps the add from overlapping any other block
        // that locks the same list.
        synchronized(sip.listeners) {
            sip.listeners.add(object : SipManager.CoreListener {
                // Only registration states are recorded; call states are ignored.
                override fun onRegistration(state: RegistrationState, message: String) { seen.add(state) }
                override fun onCallState(state: Call.State?, message: String) {}
            })
        }
        val status = activity.v<TextView>(R.id.statusText)
        // Cleared first so the assertion below proves run itself writes the ready text.
        status.text = ""
        RegisterAction(activity, 3).run()
        // The ready text is already shown when run returns, before the new registration completes.
        assertEquals(activity.getString(R.string.status_ready), status.text.toString())
        waitFor("refreshed") { RegistrationState.Ok in seen }
        // The refresh must pass through exactly Progress and then Ok, and the status must still
        // read ready afterwards.
        assertEquals(listOf(RegistrationState.Progress, RegistrationState.Ok), seen)
        assertEquals(activity.getString(R.string.status_ready), status.text.toString())
    }
}
