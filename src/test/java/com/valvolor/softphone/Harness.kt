/*
 * Base for the screen tests: each runs under Robolectric with a plain Application. Before every
 * test it installs FakeAndroidKeyStore and releases any SipManager singleton left by an earlier
 * test. It also zeroes the route index, attempt count and rate cache, and stores a config pointing
 * at the local OperatorServer. Tests start activities through start, which records them so
 * destroyScreens closes them afterwards. Tests wait with waitFor, which runs the main looper
 * between checks so work posted from background threads lands. The OperatorServer is created
 * lazily on first use and then shared.
 */
package com.valvolor.softphone

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import app.network.CredentialStore
import app.network.Diagnostics
import app.network.RateLookup
import app.network.RouteSelector
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.keystore.FakeAndroidKeyStore
import stubs.operator.OperatorServer

/** Screens start under a plain Application, behind App's integrity check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class Harness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)

    @Before
    fun setUpStandIns() {
        FakeAndroidKeyStore.install()
        // A SipManager left by an earlier test lets go of its account and of that test's activities.
        val field = SipManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as SipManager?)?.let { old ->
            old.unregister()
            synchronized(old.listeners) { old.listeners.clear() }
        }
        // With the field null, no SipManager from an earlier test remains for this one to pick up.
        field.set(null, null)
        // These singletons outlive a single test, so each test resets them to start from a known
        // state.
        RouteSelector.routeIndex = 0
        Diagnostics.attempts = 0
        RateLookup.cachedRates = null
        // Every test begins with the default config; a test calls storeConfig again to change
        // keys.
        storeConfig()
    }

    /** The operator config that points the app at this machine, with changes. */
    fun storeConfig(vararg changes: Pair<String, Any?>) {
        val json = org.json.JSONObject(OperatorServer.configJson(operator.baseUrl()))
        // A null value is stored as JSON null, which SettingsStore reads as no value:
        // "fallbackHost" to null gives no fallback host at all.
        for ((k, v) in changes) json.put(k, v ?: org.json.JSONObject.NULL)
        // commit writes synchronously, so the config is saved before the test goes on.
        prefs.edit().putString("operator_config", json.toString()).commit()
    }

    /**
     * The password defaults to the user name plus "-pass", so signedIn("bob") stores "bob-pass".
     */
    fun signedIn(user: String = "alice", pass: String = "$user-pass") {
        CredentialStore.saveUsername(app, user)
        CredentialStore.savePassword(app, pass)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls cond until it holds, running queued main-looper tasks before each check so results
     * posted from other threads arrive, then sleeps 20 ms; fails naming what after ms, 8000 by
     * default.
     */
    fun waitFor(what: String = "condition", ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            // The deadline is checked only after cond, so a condition met on the final pass still
            // succeeds.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private val started = mutableListOf<ActivityController<out Activity>>()

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned activity is laid
     * out and showing.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { started.add(it) }.get()

    /** Destroyed screens leave their windows, so late posts from their threads lay out nothing. */
    @After
    fun destroyScreens() {
        started.forEach { it.close() }
    }

    /**
     * Generic findViewById, so tests write login.v<EditText>(id) without a cast.
     */
    fun <T : View> Activity.v(id: Int): T = findViewById(id)

    companion object {
        val operator: OperatorServer by lazy { OperatorServer.start() }
    }
}
