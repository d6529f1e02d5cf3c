/*
 * Signs the user in by making a real SIP registration with the typed username and password, and
 * stores them only after the registrar reports success. Pressing the button sets validating, adds
 * this activity as a SipManager listener and posts a 30-second watchdog, and startValidation
 * issues the register call on a single background thread. onRegistration sends Ok to
 * validationSucceeded, authentication rejections to a wrong-credentials error, and other failures
 * to the next RouteSelector route. onAttemptTimeout retries until Diagnostics.maxAttempts is
 * reached. The validating flag, the pending fields and the watchdog are shared by all these paths,
 * and both end states clear the watchdog and detach the listener.
 */
package com.valvolor.softphone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.network.CredentialStore
import app.network.Diagnostics
import app.network.LocaleContexts
import app.network.OnboardingGate
import app.network.RouteSelector
import app.network.SettingsStore
import org.linphone.core.Call
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * As a CoreListener this receives registration callbacks from SipManager, but only while it is in
 * sip.listeners. That happens from a button press until success, failure or onDestroy.
 */
class LoginActivity : AppCompatActivity(), SipManager.CoreListener {

    // Validation state. Credentials are saved only after a successful registration.
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Uses the main looper, so the watchdog runs onAttemptTimeout on the UI thread, where it can
     * update views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val watchdog = Runnable { onAttemptTimeout() }
    /**
     * True from a button press until success or failure. It blocks a second submit and makes late
     * callbacks and watchdogs no-ops.
     */
    private var validating = false
    private var pendingUser = ""
    private var pendingPass = ""
    /**
     * Written on the io thread by startValidation.
     */
    private var pendingTransport = "udp"

    private lateinit var sip: SipManager
    private lateinit var loginButton: Button
    private lateinit var loginStatus: TextView
    /**
     * Stops openMain from starting MainActivity twice, for example from both the
     * stored-credentials path and a registration callback.
     */
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sip = SipManager.getInstance(this)

        // Refresh config in the background.
        io.execute { SettingsStore.refresh(this) }

        // The onboarding gate took over? Stop here.
        if (OnboardingGate.start(this)) return
        // Already signed in? Skip straight in.
        if (
            CredentialStore.loadUsername(this).isNotBlank() &&
            CredentialStore.loadPassword(this).isNotBlank()
        ) {
            // Only the presence of non-blank stored values is checked; no registration is
            // attempted on this path.
            openMain(); return
        }

        setContentView(R.layout.activity_login)
        // Onboarding still needed: hand over to the gate.
        if (OnboardingGate.isNeeded(this)) {
            // Reached after the layout is set. The gate's return value is ignored and onCreate
            // stops.
            OnboardingGate.start(this); return
        }

        // Subtitle: the operator name from the loaded config, if any.
        SettingsStore.load(this).operatorName?.let {
            findViewById<TextView>(R.id.loginSubtitle).text = it
        }

        val username = findViewById<EditText>(R.id.usernameInput)
        val password = findViewById<EditText>(R.id.passwordInput)

        var passwordVisible = false
        findViewById<ImageButton>(R.id.passwordToggle).setOnClickListener { toggle ->
            passwordVisible = !passwordVisible
            // selectionStart can be -1 with no selection, so it is clamped to 0 to keep the later
            // setSelection valid. The selection is saved because changing inputType moves the
            // cursor.
            val start = password.selectionStart.coerceAtLeast(0)
            val end = password.selectionEnd.coerceAtLeast(0)
            password.inputType =
                if (passwordVisible) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            (toggle as ImageButton).apply {
                setImageResource(
                    if (passwordVisible) R.drawable.ic_eye_off else R.drawable.ic_eye,
                )
                // The icon and its accessibility label flip together with the visibility state.
                contentDescription = getString(
                    if (passwordVisible) R.string.hide_password else R.string.show_password,
                )
            }
            password.setSelection(start, end)
        }

        loginButton = findViewById(R.id.loginButton)
        loginStatus = findViewById(R.id.loginStatus)

        wireLangToggle()

        val doSave = {
            val userInput = username.text.toString().trim()
            val passInput = password.text.toString()
            if (userInput.isNotBlank() && passInput.isNotBlank() && !validating) {
                // Validate by a real registration attempt; credentials are saved only on success.
                validating = true
                // Stored in fields because the io thread and the success path read them later. The
                // username is trimmed, but the password is kept exactly as typed.
                pendingUser = userInput
                pendingPass = passInput
                // Resets the route and the attempt counter so every new login starts from the first
                // route with all its retries.
                RouteSelector.routeIndex = 0
                Diagnostics.attempts = 0
                loginButton.isEnabled = false
                loginStatus.text = getString(R.string.login_working)
                // The add is made under the list's own lock.
                synchronized(sip.listeners) { sip.listeners.add(this) }
                startValidation()
                // Removing first keeps only one watchdog pending. It fires ATTEMPT_TIMEOUT_MS after
                // the press.
                handler.removeCallbacks(watchdog)
                handler.postDelayed(watchdog, ATTEMPT_TIMEOUT_MS)
            }
        }
        loginButton.setOnClickListener { doSave() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the watchdog and SIP callbacks from reaching a destroyed activity, and lets the io
        // thread end.
        handler.removeCallbacks(watchdog)
        sip.removeListener(this)
        io.shutdown()
    }

    /** Called when an attempt hasn't registered in time: retries up to
     *  Diagnostics.maxAttempts, then reports a network error. */
    private fun onAttemptTimeout() {
        // A watchdog that fires after the attempt has ended does nothing.
        if (!validating) return
        val reg = sip.registrationState
        // Already registered: the success path is left to onRegistration, so no retry runs.
        if (reg == RegistrationState.Ok) return
        // The counter is shared through Diagnostics. For example, with attempts 1 and maxAttempts
        // 2, one retry runs and attempts becomes 2, and the next timeout reports the network
        // error.
        if (Diagnostics.attempts < Diagnostics.maxAttempts) {
            Diagnostics.attempts++
            Diagnostics.log("login retry ${Diagnostics.attempts}/${Diagnostics.maxAttempts}")
            RouteSelector.routeIndex = 0
            loginStatus.text = getString(R.string.login_working)
            startValidation()
            // The retry gets its own watchdog, so an attempt that never calls back still ends.
            handler.postDelayed(watchdog, ATTEMPT_TIMEOUT_MS)
            return
        }
        // Attempts exhausted.
        validationFailed(wrongCredentials = false)
    }

    private fun startValidation() {
        io.execute {
            // The config is refreshed again before each attempt. A thrown exception counts as
            // false, and the label "cached" is then recorded.
            val configRefreshed = runCatching { SettingsStore.refresh(this) }.getOrDefault(false)
            Diagnostics.configSource = if (configRefreshed) "network" else "cached"
            // The first element of the pair goes to register as the address and the second as the
            // transport.
            val r = RouteSelector.currentRoute(this)
            pendingTransport = r.second
            // The port is looked up for the chosen transport.
            val port = RouteSelector.portFor(this, pendingTransport)
            // Register is called from the io thread. The caller id comes from preferences and is
            // empty when unset.
            sip.register(
                r.first,
                port,
                pendingUser,
                pendingPass,
                pendingTransport,
                getSharedPreferences("valvolor_phone", MODE_PRIVATE).getString("caller_id", "") ?: "",
            )
        }
    }

    private fun validationSucceeded() {
        // Cleared first, so any later callback or watchdog is ignored. The credentials are saved
        // only on this path.
        validating = false
        handler.removeCallbacks(watchdog)
        sip.removeListener(this)
        CredentialStore.saveUsername(this, pendingUser)
        CredentialStore.savePassword(this, pendingPass)
        openMain()
    }

    private fun validationFailed(wrongCredentials: Boolean) {
        // The guard makes a second failure report, such as a watchdog after an onRegistration
        // failure, a no-op.
        if (!validating) return
        validating = false
        handler.removeCallbacks(watchdog)
        sip.removeListener(this)
        // Only the failure path calls unregister; on success the registration is left in place.
        sip.unregister()
        loginButton.isEnabled = true
        loginStatus.setTextColor(getColor(R.color.hangup_red))
        if (wrongCredentials) {
            loginStatus.text = getString(R.string.wrong_credentials)
        } else {
            loginStatus.text = getString(R.string.login_network_error)
            // The route and port are read again only to build the diagnostic log lines.
            val r = RouteSelector.currentRoute(this)
            val port = RouteSelector.portFor(this, r.second)
            // A null reason is logged as "none" and an exception as "unknown".
            val accountErr = runCatching { sip.getAccountErrorReason()?.toString() ?: "none" }.getOrDefault("unknown")
            Diagnostics.lastError = accountErr
            Diagnostics.log("login failed target ${r.first}:$port/${r.second} reason ${Diagnostics.lastError}")
            Diagnostics.log("login failed config ${Diagnostics.configSource}")
        }
    }

    // Opens the main screen on the dial tab once setup is done, otherwise on settings.
    private fun openMain() {
        if (opened) return
        opened = true
        // If setup_done is missing or false, the settings tab opens instead of the dial tab.
        val hasCallSetup = getSharedPreferences("valvolor_phone", MODE_PRIVATE).getBoolean("setup_done", false)
        startActivity(
            Intent(this, MainActivity::class.java).putExtra(
                "extra_open_tab",
                if (hasCallSetup) R.id.tab_dial else R.id.tab_settings,
            ),
        )
        // Finishing removes the login screen from the back stack.
        finish()
    }

    private fun wireLangToggle() {
        val en = findViewById<TextView>(R.id.langOptionEn)
        val ar = findViewById<TextView>(R.id.langOptionAr)
        // A missing or blank value defaults to "ar". The checks below match by prefix, so "en-US"
        // would count as English.
        val cur = getSharedPreferences("valvolor_phone", MODE_PRIVATE).getString("lang", "").orEmpty().ifBlank { "ar" }

        fun highlight() {
            // A background of 0 clears the highlight on the inactive option.
            en.setBackgroundResource(if (cur.startsWith("en")) R.drawable.bg_segment_on else 0)
            en.setTextColor(getColor(if (cur.startsWith("en")) R.color.on_action else R.color.text_secondary))
            ar.setBackgroundResource(if (cur.startsWith("ar")) R.drawable.bg_segment_on else 0)
            ar.setTextColor(getColor(if (cur.startsWith("ar")) R.color.on_action else R.color.text_secondary))
        }
        highlight()
        // Tapping the language already in use does nothing.
        en.setOnClickListener {
            if (!cur.startsWith("en")) switchLanguage("en")
        }
        ar.setOnClickListener {
            if (!cur.startsWith("ar")) switchLanguage("ar")
        }
    }

    private fun switchLanguage(code: String) {
        // The preference is written asynchronously, and the default locale changes right away.
        getSharedPreferences("valvolor_phone", MODE_PRIVATE).edit().putString("lang", code).apply()
        Locale.setDefault(Locale(code))
        // Restart this screen in a fresh task so the new locale applies.
        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task removes existing activities, so the restarted screen goes through
        // attachBaseContext with the new language.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // Every context this activity uses is wrapped by LocaleContexts.
        super.attachBaseContext(LocaleContexts.createLocalizedContext(newBase))
    }

    override fun onRegistration(state: RegistrationState, message: String) {
        // Callbacks that arrive outside a validation attempt are ignored.
        if (!validating) return
        // The signal that matters: real registration success/failure.
        when (state) {
            RegistrationState.Ok -> validationSucceeded()
            RegistrationState.Failed -> {
                // The reason is read from sip when the Failed callback arrives.
                when (sip.getAccountErrorReason()) {
                    // Unauthorized, Forbidden or NotFound reports wrong credentials at once,
                    // without trying another route.
                    Reason.Unauthorized,
                    Reason.Forbidden,
                    Reason.NotFound,
                    -> {
                        // Credentials rejected by the server.
                        validationFailed(wrongCredentials = true)
                    }
                    else -> {
                        // Other failure: try the next route if there is one.
                        if (RouteSelector.advance(this)) {
                            // advance returns true when another route exists, and a new attempt
                            // starts.
                            loginStatus.text = getString(R.string.login_working)
                            startValidation()
                        } else {
                            // No routes are left, so the attempt ends as a network error.
                            validationFailed(wrongCredentials = false)
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Call states have no effect on login.
     */
    override fun onCallState(state: Call.State?, message: String) = Unit

    companion object {
        // How long one sign-in attempt may stay silent before the watchdog retries it.
        private const val ATTEMPT_TIMEOUT_MS = 30_000L
    }
}
