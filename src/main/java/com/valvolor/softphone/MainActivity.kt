/*
 * Drives the softphone's main screen. A bottom nav switches between the dial, contacts, history,
 * info and settings sections, a full-screen overlay shows the current call, and the dial tab shows
 * the balance with a minutes estimate for the typed number. onCreate wires every section, then
 * starts SIP registration and a balance fetch on the io pool. Results come back through
 * onRegistration and onCallState, which arrive only while the activity is resumed. Registration is
 * kept alive by the registering flag, a 20 s timeout (regTimeout), a 45 s watchdog (regRetry) and
 * RouteSelector stepping through routes after a failure. Background work always posts view updates
 * back with runOnUiThread, and the gated flag stops the UI and SIP work when AppGate blocks the
 * build.
 */
package com.valvolor.softphone

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.network.ActivityAction
import app.network.AppGate
import app.network.BalanceSpeaker
import app.network.CredentialStore
import app.network.DeferredViewAction
import app.network.DialogClickListener
import app.network.Diagnostics
import app.network.IndexClickListener
import app.network.LanguageSetup
import app.network.LocaleContexts
import app.network.OptionClickListener
import app.network.RateLookup
import app.network.RegisterAction
import app.network.RouteSelector
import app.network.SettingsStore
import app.network.TextClickListener
import app.network.TlsClients
import okhttp3.Request
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Receives registration and call-state callbacks as a SipManager.CoreListener. It is added to
 * sip.listeners in onResume and removed in onPause, so no callbacks reach a paused activity.
 */
class MainActivity : AppCompatActivity(), SipManager.CoreListener {

    // heavy / blocking work runs here, never on the main thread (avoids ANR)
    private val io = Executors.newCachedThreadPool()

    /**
     * Assigned first thing in onCreate, before the gate check, so every later path, including the
     * gated one, can use it.
     */
    lateinit var sip: SipManager

    // set once the nav's initial selection has been made
    private var navReady = false

    // Views
    private lateinit var statusText: TextView
    private lateinit var balanceText: TextView
    private lateinit var balanceError: TextView
    private lateinit var numberInput: EditText
    private lateinit var callButton: Button
    private lateinit var minutesText: TextView
    private lateinit var dialUsername: TextView
    private lateinit var historyList: ListView
    private lateinit var contactsList: ListView
    private lateinit var contactsEmpty: TextView
    /**
     * Makes loadContacts a no-op once a read has finished. contactsObserver resets it so the next
     * load queries again.
     */
    private var contactsLoaded = false
    private lateinit var settingsUsername: EditText
    private lateinit var settingsPassword: EditText
    private lateinit var callerIdInput: EditText
    private lateinit var infoVersion: TextView
    private lateinit var infoAccount: TextView
    private lateinit var infoStatus: TextView
    private lateinit var tts: BalanceSpeaker

    // in-call screen
    private lateinit var inCallScreen: View
    private lateinit var inCallState: TextView
    private lateinit var inCallNumber: TextView
    private lateinit var inCallTimer: Chronometer
    private lateinit var inCallAnswer: Button
    /**
     * Nullable because the ToneGenerator constructor can throw. Every use goes through ?., so
     * keypad feedback is silently skipped when the generator is missing.
     */
    private var tones: ToneGenerator? = null
    private var ringtone: Ringtone? = null       // system default; no bundled asset
    /**
     * Local mirrors of the speaker and mute state for button styling. Both are reset to false, and
     * the speakerphone is switched off, whenever the in-call screen closes.
     */
    private var speakerOn = false
    private var muted = false
    /**
     * Keeps the Chronometer base from being reset when the call moves from Connected to
     * StreamsRunning, because both states count as connected.
     */
    private var timerRunning = false
    // true while the in-call screen is up for the current call
    private var callUiWasActive = false
    /**
     * Holds the alpha blink on the status dot. It is cancelled on every refreshStatus so animators
     * never stack.
     */
    private var statusPulse: ObjectAnimator? = null
    /**
     * Holds the breathing animation of the three in-call rings, shared by startPulse,
     * updateInCallUi, endCallUi and onDestroy.
     */
    private var pulseAnimator: ValueAnimator? = null

    // true while a registration attempt is in flight
    private var registering = false
    /**
     * Ensures contactsObserver is registered with the content resolver at most once per activity
     * instance.
     */
    private var observerRegistered = false
    /**
     * Set in onCreate when AppGate blocks the build. syncPages, applyRemoteConfig and onResume
     * return early on it, because none of the views or SIP wiring exist then.
     */
    private var gated = false
    /**
     * Last known balance amount, stored whatever the currency returned with it. Null means
     * unknown, and then the minutes line, the low-balance colouring and the low-balance warning
     * are all suppressed.
     */
    private var balanceUsd: Double? = null
    /**
     * Bound to the main looper, so regTimeout, regRetry and callUiGuard all run on the UI thread
     * and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by registerNow and cleared before each new post, so only one timeout is pending at a
     * time.
     */
    private val regTimeout = ActivityAction(this, 0)
    /**
     * Snapshot of the call history taken in refreshHistory. HistoryAdapter and showCallDetails
     * both index this same list, so list positions match the dialog contents.
     */
    private var historyEntries = emptyList<SipManager.CallEntry>()

    // Bottom-nav item → page section
    private val navPages by lazy { TabIdPairs() }

    /**
     * Wraps the base context before anything is inflated, so resources resolve in the stored
     * language rather than the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContexts.createLocalizedContext(newBase))
    }

    /**
     * The setup order matters. sip and tts are created before the gate check because onDestroy
     * touches tts even on the gated path. bindViews must run before any wire* step, because those
     * read the lateinit views. Registration and the balance fetch start only after the status and
     * balance views have been painted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sip = SipManager.getInstance(this)
        tts = BalanceSpeaker(this)

        // a remotely blocked build never builds the UI
        if (AppGate.showIfBlocked(this)) { gated = true; return }

        // Inflated only after the gate check; on the gated path AppGate owns the screen and no
        // view here is ever bound.
        setContentView(R.layout.activity_main)
        try {
            // DTMF stream at volume 60 on ToneGenerator's 0–100 scale. The constructor can throw,
            // for example when the audio system refuses a generator.
            tones = ToneGenerator(AudioManager.STREAM_DTMF, 60)
        } catch (_: Throwable) {
            tones = null
        }

        // Must run right after setContentView. Everything below reads the lateinit view fields it
        // assigns.
        bindViews()
        wireNav()
        wireDialTab()
        wireContactsTab()
        wireSettingsTab()
        wireInCall()
        fillInfoTab()
        // paint the last-known balance instantly (if we have one), then the
        // live fetch below refines it
        showCachedBalance()

        // overlay any remote flags / welcome banner
        applyRemoteConfig()

        // Requests RECORD_AUDIO with request code 1. onRequestPermissionsResult has no branch for
        // code 1, so the answer needs no follow-up here.
        ensureMicPermission()
        // Paints the core's current state before registration starts. At a cold start this is
        // normally None, which statusLabel renders blank.
        refreshStatus(sip.registrationState)

        // a new default network: register again over it
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The callback's onAvailable also fires for the network that is already the default
            // when it is registered. So a doRegister can run right alongside the registerNow
            // below.
            cm.registerDefaultNetworkCallback(netCallback)
        } catch (_: Throwable) {}

        // show the caller-id applied to outgoing calls
        callerIdInput.setText(
            getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
                .getString("caller_id", "") ?: "")

        // Failures are swallowed so a language setup problem can never stop the main screen from
        // opening.
        try { LanguageSetup.apply(this) } catch (_: Throwable) {}

        // Not forced. A second registerNow while this one is in flight is dropped by the
        // registering check.
        registerNow()
        refreshBalance()
        // prefetch contacts if permission already granted (Dial autocomplete
        // + name lookups are instant after this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only when permission is already granted. Otherwise loadContacts would raise the
            // permission prompt at startup instead of on the contacts tab.
            loadContacts()
        }

        // pre-fill number and tab from the launching intent
        val preFill = intent.getStringExtra("extra_dial_number")
        // Filled in by switchLanguage when it restarts the activity, so the dialed number survives
        // a language change.
        if (!preFill.isNullOrEmpty()) numberInput.setText(preFill)
        // Also supplied by switchLanguage; defaults to the dial tab.
        val openTab = intent.getIntExtra("extra_open_tab", R.id.tab_dial)
        // navReady is already true here, so if this selects a tab other than settings, the
        // listener also records setup_done.
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = openTab

        // a call is already active or ringing: paint the in-call screen now
        if (sip.callActive || sip.incoming) updateInCallUi(null, "")
    }

    /**
     * Caches every view used outside a single method into the lateinit fields.
     */
    private fun bindViews() {
        statusText = findViewById(R.id.statusText)
        balanceText = findViewById(R.id.balanceText)
        balanceError = findViewById(R.id.balanceError)
        numberInput = findViewById(R.id.numberInput)
        callButton = findViewById(R.id.callButton)
        minutesText = findViewById(R.id.minutesText)
        dialUsername = findViewById(R.id.dialUsername)
        historyList = findViewById(R.id.historyList)
        contactsList = findViewById(R.id.contactsList)
        contactsEmpty = findViewById(R.id.contactsEmpty)
        settingsUsername = findViewById(R.id.settingsUsername)
        settingsPassword = findViewById(R.id.settingsPassword)
        callerIdInput = findViewById(R.id.callerIdInput)
        infoVersion = findViewById(R.id.infoVersion)
        infoAccount = findViewById(R.id.infoAccount)
        infoStatus = findViewById(R.id.infoStatus)
        inCallScreen = findViewById(R.id.inCallScreen)
        inCallState = findViewById(R.id.inCallState)
        inCallNumber = findViewById(R.id.inCallNumber)
        inCallTimer = findViewById(R.id.inCallTimer)
        inCallAnswer = findViewById(R.id.inCallAnswer)
        // The keypad below is the only input; focusing the field never raises the system keyboard,
        // but the cursor still works for insertAtCursor.
        numberInput.showSoftInputOnFocus = false   // custom keypad only
    }

    // ── Bottom-nav page switcher ───────────────────────────────────────────
    private fun wireNav() {
        // Switches the visible section on selection. It then makes the initial dial selection with
        // navReady still false.
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.setOnItemSelectedListener { item ->
            // leaving the Settings tab after startup marks setup as done
            if (navReady && item.itemId != R.id.tab_settings) {
                getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
                    .edit().putBoolean("setup_done", true).apply()
            }
            // Returning true tells the nav to show the item as selected.
            syncPages(item.itemId)
            true
        }
        // Runs while navReady is false, so setup_done is not written by this selection.
        nav.selectedItemId = R.id.tab_dial
        // Also called directly, so the pages are set whether or not the selection above fired the
        // listener; running syncPages twice is harmless.
        syncPages(nav.selectedItemId)
        navReady = true
    }

    /**
     * Shows exactly one mapped section and hides the others. It then refreshes the data of the
     * page that just became visible, so history, contacts and info are only reloaded when looked
     * at.
     */
    private fun syncPages(itemId: Int) {
        if (gated) return   // blocked screen owns the root; never reveal pages
        for ((navId, sectionId) in navPages) {
            findViewById<View>(sectionId).visibility =
                if (navId == itemId) View.VISIBLE else View.GONE
        }
        // refresh list content lazily when its page becomes visible
        when (itemId) {
            R.id.tab_history -> refreshHistory()
            // loadContacts returns at once when contacts are already loaded. Without permission it
            // shows the permission text and asks again.
            R.id.tab_contacts -> loadContacts()
            R.id.tab_info -> fillInfoTab()
        }
    }

    /**
     * Rebuilt from the saved username and the live registration state each time the info tab is
     * shown or settings are saved.
     */
    private fun fillInfoTab() {
        infoVersion.text = getString(R.string.info_version, "1.0.36")
        // Reads the raw username key directly; yields an empty string when none is stored.
        infoAccount.text = getString(R.string.info_account, getAccountName())
        infoStatus.text = getString(R.string.info_status, statusLabel(sip.registrationState))
    }

    private fun getAccountName(): String =
        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).getString("username", "") ?: ""

    // ── Dial tab ──────────────────────────────────────────────────────────
    private fun wireDialTab() {
        // Shows the saved username above the keypad; empty when none is stored.
        dialUsername.text = getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .getString("username", "") ?: ""
        // in call: keypad presses become DTMF; otherwise append to the number
        val buttonIds = intArrayOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9,
            R.id.btnStar, R.id.btnHash
        )
        // letters under each digit; 0 shows +, 1 / * / # show none
        val letters = arrayOf("+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "")
        // buttonIds, letters and keys are parallel arrays. Index i must refer to the same key in
        // all three, so reordering one means reordering all.
        val keys = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#')
        for (i in keys.indices) {
            val button = findViewById<TextView>(buttonIds[i])
            // Keys with no letters (1, * and #) keep the label from the layout.
            if (letters[i].isNotEmpty()) {
                val digit = keys[i].toString()
                // For 2 this yields "2\nABC". The spans cover [0,1) at 24 dp and [2,5) at 10 dp in
                // the secondary colour; the newline at index 1 is left unstyled.
                val label = "$digit\n${letters[i]}"
                button.text = SpannableString(label).apply {
                    setSpan(AbsoluteSizeSpan(24, true), 0, digit.length, 0)
                    setSpan(AbsoluteSizeSpan(10, true), digit.length + 1, length, 0)
                    setSpan(ForegroundColorSpan(getColor(R.color.text_secondary)), digit.length + 1, length, 0)
                }
            }
            // One listener per key, and it reads sip.callActive on each press. So the same keypad
            // sends DTMF during a call and edits the number otherwise.
            button.setOnClickListener {
                val key = keys[i]
                if (sip.callActive) {
                    // During a call the digit goes to the remote side only. The number field is
                    // not changed and no local tone plays.
                    try { sip.core?.currentCall?.sendDtmf(key) } catch (_: Throwable) {}
                } else {
                    // keypad feedback: hear the digit being dialed
                    toneByChar[key]?.let { tones?.startTone(it, 90) }
                    // Typed at the cursor, replacing any selection, rather than appended at the
                    // end.
                    insertAtCursor(key.toString())
                }
            }
        }
        // long-press 0 types +
        findViewById<TextView>(R.id.btn0).setOnLongClickListener { insertAtCursor("+"); true }

        // backspace (tap = one char, long-press = clear), works at cursor
        val backspace = findViewById<View>(R.id.backspaceButton)
        // Deletes at the cursor, or the whole selection when one exists; see backspaceAtCursor.
        backspace.setOnClickListener(IndexClickListener(this, 2))
        // A long press empties the field, which also clears the minutes line, the contact match
        // and the suggestions through the text watcher.
        backspace.setOnLongClickListener { numberInput.text.clear(); true }

        // live minutes estimate, contact match and suggestions while dialing
        numberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit, including programmatic setText from redial, contacts and
            // history. All three updates therefore stay in step with the field.
            override fun afterTextChanged(s: Editable?) { updateMinutesLine(); updateContactMatch(); updateDialSuggestions() }
        })

        // Handles both the call and redial actions, depending on whether the number field is
        // blank.
        callButton.setOnClickListener(IndexClickListener(this, 3))
        findViewById<View>(R.id.refreshBalanceButton).setOnClickListener(OptionClickListener(this, 2))
        // Speaks at once from the cached balance. When no balance is known, it fetches first, and
        // applyBalanceResult speaks (or toasts the error) when the fetch returns.
        findViewById<View>(R.id.speakBalanceButton).setOnClickListener(IndexClickListener(this, 4))

        // registration status tap = re-register on the default transport
        statusText.setOnClickListener(OptionClickListener(this, 1))
    }

    /**
     * Works on the current selection of the number field. A negative selection index, meaning no
     * selection, is clamped to 0.
     */
    private fun backspaceAtCursor() {
        val text = numberInput.text
        val start = numberInput.selectionStart.coerceAtLeast(0)
        val end = numberInput.selectionEnd.coerceAtLeast(0)
        // With a selection, the whole range is deleted, clamped to the text length. For "12345"
        // with 2..4 selected, the result is "125".
        if (start != end) {
            text.delete(minOf(start, end).coerceAtMost(text.length), maxOf(start, end).coerceAtMost(text.length))
        } else if (start > 0 && start <= text.length) {
            // With a plain cursor, the character before it is deleted. In "12345" with the cursor
            // at 3, '3' goes and the text becomes "1245"; a cursor at 0 deletes nothing.
            text.delete(start - 1, start)
        }
    }

    /**
     * Replaces the selection, or inserts at the cursor when nothing is selected. Typing "7" into
     * "1234" with the cursor at 2 gives "12734", and with 1..3 selected gives "174".
     */
    private fun insertAtCursor(s: String) {
        val text = numberInput.text
        val start = numberInput.selectionStart.coerceAtLeast(0)
        val end = numberInput.selectionEnd.coerceAtLeast(0)
        text.replace(minOf(start, end).coerceAtMost(text.length), maxOf(start, end).coerceAtMost(text.length), s)
    }

    // ── Registration: auto-retry instead of button ────────────────────────
    private fun retryRegistration() {
        // Starts over from zero attempts and the first route. It then forces a registration even
        // if the registering flag is stuck.
        Diagnostics.attempts = 0
        RouteSelector.routeIndex = 0   // a manual retry starts at the first route
        statusText.text = getString(R.string.status_registering)
        registerNow(true)
    }

    /**
     * On failure, RouteSelector.advance is tried first, so the next route is registered silently.
     * Only when no route is left does the failure show, with a tap to retry. Any other state is
     * painted as is, and Ok also resets the attempt counter and refreshes the balance.
     */
    override fun onRegistration(state: RegistrationState, message: String) {
        if (state == RegistrationState.Failed) {
            // silently try the next route before failing visibly
            if (RouteSelector.advance(this)) {
                statusText.text = getString(R.string.status_registering)
                // The flag is cleared first so the non-forced registerNow below is not dropped as
                // a duplicate.
                registering = false
                registerNow()
                return
            }
            // every route failed: show the failure and allow tap-to-retry;
            // credentials and session are kept
            Diagnostics.lastError = runCatching { sip.getAccountErrorReason()?.toString() ?: "none" }
                .getOrElse { "unknown" }
            Diagnostics.log("registration failed, session kept: ${Diagnostics.lastError}")
            registering = false
            // Paints the colour and dot first. The error text below then replaces the generic
            // failure label.
            refreshStatus(state)
            statusText.text = getString(R.string.login_network_error)
            // Replaces the tap handler set in wireDialTab, so this tap no longer resets the saved
            // transport before registering.
            statusText.setOnClickListener(OptionClickListener(this, 3))
            // the 45 s watchdog (regRetry) retries from here
        } else {
            refreshStatus(state)
            // Counter reset is needed so a later timeout sequence gets its full number of
            // attempts.
            if (state == RegistrationState.Ok) {
                Diagnostics.attempts = 0; refreshBalance()
            }
        }
    }

    /**
     * Callbacks stop while paused and the watchdog chain ends. The 20 s regTimeout is not
     * cancelled here and can still fire.
     */
    override fun onPause() {
        super.onPause()
        sip.removeListener(this)
        handler.removeCallbacks(regRetry)
    }

    // Watchdog: every 45 s, a failed registration is retried from the default transport.
    private val regRetry = object : Runnable {
        // Only retries when the core reports Failed and no attempt is in flight. It reposts itself
        // every 45 s unconditionally, so the chain ends only at removeCallbacks in onPause;
        // onResume starts a fresh one.
        override fun run() {
            if (sip.registrationState == RegistrationState.Failed && !registering) {
                getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
                    .putString("transport", SettingsStore.load(this@MainActivity).defaultTransport).apply()
                registerNow()
            }
            handler.postDelayed(this, 45_000)
        }
    }
    /**
     * How long a registration may stay silent before onRegisterTimeout retries it.
     */
    companion object {
        private const val REG_TIMEOUT_MS = 20_000L

        // Entry points of the app.network actions and listeners.
        @JvmStatic fun onRegTimeout(a: MainActivity) = a.onRegisterTimeout()
        @JvmStatic fun readContacts(a: MainActivity) = a.readContacts()
        @JvmStatic fun updateMinutesLineAsync(a: MainActivity) = a.updateMinutesLine()
        @JvmStatic fun syncRates(a: MainActivity) = a.syncRatesNow()
        @JvmStatic fun clearRegistering(a: MainActivity) { a.registering = false }
        @JvmStatic fun doRegister(a: MainActivity) = a.doRegister()
        @JvmStatic fun afterRemoteConfig(a: MainActivity) = with(a) {
            applyRemoteConfig()
            // A config refresh can newly block the build, and the block screen then replaces the
            // main UI.
            if (AppGate.isBlocked(this)) AppGate.showIfBlocked(this)
        }
        @JvmStatic fun runBalanceRefresh(a: MainActivity, thenSpeak: Boolean) = a.refreshBalanceNow(thenSpeak)
        @JvmStatic fun fetchBalance(a: MainActivity, thenSpeak: Boolean) = a.fetchBalanceNow(thenSpeak)
        @JvmStatic fun onRetryClick(a: MainActivity, v: View) = a.retryRegistration()
        @JvmStatic fun logout(a: MainActivity, v: View) = with(a) {
            // Unregisters first, then removes the stored username and password keys. finish()
            // ensures back cannot return to a logged-out main screen.
            sip.unregister()
            getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit().remove("username").remove("password").apply()
            startActivity(Intent(this, LoginActivity::class.java)); finish()
        }
        @JvmStatic fun onBackspaceClick(a: MainActivity, v: View) = a.backspaceAtCursor()
        @JvmStatic fun placeCall(a: MainActivity, v: View) { with(a) {
            // empty number: redial the last outgoing call
            if (numberInput.text.isBlank()) {
                // Takes the first outgoing entry in the order getCallHistory returns. Redial only
                // fills the field, so the user presses call again to actually dial.
                val last = sip.getCallHistory().firstOrNull { it.outgoing }?.number
                if (last != null) {
                    numberInput.setText(last)
                    numberInput.setSelection(last.length)
                } else {
                    Toast.makeText(this, R.string.redial_empty, Toast.LENGTH_SHORT).show()
                }
                return
            }
            // warning only: the call still goes through
            val refMin = referenceMinutes()
            // Warns when the estimate is under 3 minutes. For example, a 0.50 balance at 0.20 per
            // minute gives 2.5 minutes, and the toast shows 2. A negative balance is shown as 0.
            if (refMin != null && refMin < 3.0) {
                Toast.makeText(
                    this,
                    getString(R.string.low_balance_warning, refMin.toInt().coerceAtLeast(0)),
                    Toast.LENGTH_LONG
                ).show()
            }
            // The raw field text is passed on, including any '+', spaces or symbols the user
            // typed.
            sip.placeCall(numberInput.text.toString())
        } }
        @JvmStatic fun speakBalance(a: MainActivity, v: View) = with(a) {
            val balance = balanceUsd
            if (balance != null) tts.speak(balance, referenceMinutes())
            else refreshBalance(true)
        }
        @JvmStatic fun acceptCall(a: MainActivity, v: View) = with(a) {
            try { sip.core?.isMicEnabled = true } catch (_: Throwable) {}  // mic on before answer
            try { sip.core?.currentCall?.accept() } catch (_: Throwable) {}
        }
        @JvmStatic fun toggleMute(a: MainActivity, v: View) = with(a) {
            val core = sip.core
            muted = if (core == null) {
                false
            } else {
                core.isMicEnabled = !core.isMicEnabled
                !core.isMicEnabled
            }
            updateAudioButtons()
        }
        @JvmStatic fun showDtmfPad(a: MainActivity, v: View) = a.showDtmfDialog()
        @JvmStatic fun saveSettings(a: MainActivity, v: View) = a.saveSettingsNow()
        @JvmStatic fun onRegistrationRetryClick(a: MainActivity, v: View) = with(a) {
            // Resets the saved transport to the configured default before registering. The
            // non-forced registerNow is ignored while an attempt is already in flight.
            getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
                .putString("transport", SettingsStore.load(this).defaultTransport).apply()
            registerNow()
        }
        @JvmStatic fun onRefreshBalanceClick(a: MainActivity, v: View) = a.refreshBalance()
        @JvmStatic fun onReconnectClick(a: MainActivity, v: View) = a.registerNow()
        @JvmStatic fun hangUp(a: MainActivity, v: View) = with(a) {
            try {
                sip.core?.let { core ->
                    val call = core.currentCall
                    if (call != null) call.terminate() else core.calls.forEach { it.terminate() }
                }
            } catch (_: Throwable) {}
        }
        @JvmStatic fun onAudioRouteClick(a: MainActivity, v: View) = with(a) {
            ensureBluetoothPermission()
            val devices: List<AudioDevice> = runCatching {
                val core = sip.core ?: return@runCatching emptyList<AudioDevice>()
                // Prefers extendedAudioDevices and falls back to audioDevices when that list is
                // empty. Only earpiece, speaker, Bluetooth and wired types are kept, and Bluetooth
                // and A2DP count as one type, so the first of those is kept. Any failure yields no
                // devices.
                core.extendedAudioDevices.toList()
                    .ifEmpty { core.audioDevices.toList() }
                    .filter {
                        it.type == AudioDevice.Type.Earpiece || it.type == AudioDevice.Type.Speaker ||
                                it.type == AudioDevice.Type.Bluetooth || it.type == AudioDevice.Type.BluetoothA2DP ||
                                it.type == AudioDevice.Type.Headset || it.type == AudioDevice.Type.Headphones
                    }
                    .distinctBy { if (it.type == AudioDevice.Type.BluetoothA2DP) AudioDevice.Type.Bluetooth else it.type }
            }.getOrDefault(emptyList())
            // 3+ routes available → chooser
            if (devices.size > 2) showRouteDialog(devices)
            else {
                // The common earpiece-plus-speaker case lands here, and the tap simply flips
                // speakerOn.
                speakerOn = !speakerOn
                sip.setSpeakerphone(speakerOn)
                updateAudioButtons()
            }
        }
        @JvmStatic fun selectArabic(a: MainActivity, cur: String, v: View) {
            if (!cur.startsWith("ar")) a.switchLanguage("ar")
        }
        @JvmStatic fun fillNumberFromSuggestion(a: MainActivity, number: String, v: View) = with(a) {
            numberInput.setText(number); numberInput.setSelection(number.length)
        }
        @JvmStatic fun selectRoute(items: List<*>, a: MainActivity, dialog: DialogInterface, which: Int) = with(a) {
            val target = items[which] as AudioDevice
            try {
                sip.core?.let { c ->
                    val call = c.currentCall ?: c.calls.firstOrNull()
                    // A call's own output is set when one exists; otherwise the core default
                    // is changed for the next call.
                    if (call != null) call.outputAudioDevice = target else c.outputAudioDevice = target
                }
            } catch (_: Throwable) {}
            // speakerOn follows the chosen type, so picking Bluetooth or earpiece turns the
            // speaker styling off.
            speakerOn = target.type == AudioDevice.Type.Speaker
            updateAudioButtons()
            dialog.dismiss()
        }
    }

    /**
     * Fires 20 s after registerNow unless the core is already Ok. It retries from the first route
     * until Diagnostics.maxAttempts is reached, then gives up and offers a tap to retry.
     */
    private fun onRegisterTimeout() {
        if (sip.registrationState == RegistrationState.Ok) return
        if (Diagnostics.attempts < Diagnostics.maxAttempts) {
            Diagnostics.attempts++
            Diagnostics.log("registration retry ${Diagnostics.attempts}/${Diagnostics.maxAttempts}")
            // Forced below anyway. Clearing the flag still matters, because regRetry checks it.
            registering = false      // allow the retry to fire
            RouteSelector.routeIndex = 0   // a full retry round starts at the first route
            // Forced because the stalled attempt may still have registering set.
            registerNow(true)
        } else {
            Diagnostics.log("registration gave up after ${Diagnostics.maxAttempts} attempts")
            registering = false
            refreshStatus(sip.registrationState)
            statusText.text = getString(R.string.login_network_error)
            // Unlike the onRegistration failure tap, this one resets the attempt counter and route
            // index before retrying.
            statusText.setOnClickListener(IndexClickListener(this, 0))
        }
    }

    // ── History tab ───────────────────────────────────────────────────────
    private fun refreshHistory() {
        // Takes a fresh snapshot and installs a new adapter, so positions in the list and in
        // historyEntries always match.
        historyEntries = sip.getCallHistory()
        historyList.adapter = HistoryAdapter()
        historyList.setOnItemClickListener { _, _, position, _ -> showCallDetails(position) }
    }

    /**
     * Out-of-range positions return quietly. The call's epoch seconds are multiplied by 1000 for
     * Date, and a duration of 125 s is shown as "2m 5s".
     */
    private fun showCallDetails(position: Int) {
        val entry = historyEntries.getOrNull(position) ?: return
        val direction = getString(if (entry.outgoing) R.string.detail_outgoing else R.string.detail_incoming)
        val resultText = getString(if (entry.success) R.string.detail_answered else R.string.detail_missed)
        val endTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(entry.startEpochSec * 1000))
        val dur = entry.durationSec
        val message = "${entry.number}\n$direction • $resultText\n${dur / 60}m ${dur % 60}s\n$endTime"

        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.details_title)
            .setMessage(message)
            .setPositiveButton(R.string.call_button) { _, _ ->
                numberInput.setText(entry.number)
                numberInput.setSelection(numberInput.text.length)
                findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.tab_dial
            }.setNegativeButton(R.string.delete) { _, _ ->
                sip.core?.let { core ->
                    core.callLogs.getOrNull(position)?.let { log ->
                        try { core.removeCallLog(log) } catch (_: Throwable) {}
                    }
                }
                refreshHistory()
            }.setNeutralButton(R.string.close, null)
        builder.show()

    }

    /**
     * Matches calls by digits only. Either number may end with the other, and both must have at
     * least 7 digits. "+1 (202) 555-0147" and "2025550147" match, while numbers shorter than 7
     * digits never match and show the empty toast.
     */
    fun showNumberLog(number: String) {
        // last 10 calls with this number
        val wanted = number.filter { it.isDigit() }
        val matches = sip.getCallHistory()
            .filter {
                val d = it.number.filter { ch -> ch.isDigit() }
                wanted.length >= 7 && d.length >= 7 && (d.endsWith(wanted) || wanted.endsWith(d))
            }
            .take(10)
        if (matches.isEmpty()) {
            Toast.makeText(this, R.string.no_calls_with_number, Toast.LENGTH_SHORT).show()
            return
        }
        val fmt = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
        val lines = matches.map {
            val dir = getString(if (it.outgoing) R.string.detail_outgoing else R.string.detail_incoming)
            val miss = if (it.success) "" else " • " + getString(R.string.detail_missed)
            "$dir • ${it.durationSec / 60}m ${it.durationSec % 60}s • ${fmt.format(Date(it.startEpochSec * 1000))}$miss"
        }
        // Items have no click listener, so the list is display-only.
        MaterialAlertDialogBuilder(this)
            .setTitle(number)
            .setItems(lines.toTypedArray(), null)
            .setNeutralButton(R.string.close, null).show()
    }

    /**
     * Sets the status label, the info-tab status, the dot colour and the blink from one
     * registration state. It also latches sawRegistration for any state other than None.
     */
    fun refreshStatus(state: RegistrationState) {
        // before the first registration the default state is None, which must
        // not read as "registration failed"
        if (state != RegistrationState.None) sawRegistration = true
        val ready = state == RegistrationState.Ok
        val label = statusLabel(state)
        statusText.text = label
        // The blank label before the first real state hides the status line, and the info status
        // too.
        statusText.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
        if (label.isEmpty()) {
            infoStatus.visibility = View.GONE
        } else {
            infoStatus.visibility = View.VISIBLE
            infoStatus.text = getString(R.string.info_status, label)
        }
        // None/Cleared is grey until the core has reported a real state, red after
        val color = when (state) {
            RegistrationState.Ok -> getColor(R.color.accent)
            RegistrationState.Progress -> getColor(R.color.warning)
            RegistrationState.Failed -> getColor(R.color.error)
            else -> if (sawRegistration) getColor(R.color.error) else getColor(R.color.text_disabled)
        }
        val dot = findViewById<View>(R.id.statusDot)
        val dotBg = GradientDrawable()
        dotBg.shape = GradientDrawable.OVAL
        dotBg.setColor(color)
        // Layout width values can be MATCH_PARENT (-1) or WRAP_CONTENT (-2). coerceAtLeast(1)
        // keeps the oval size positive; 24 is used when there are no layout params.
        dotBg.setSize(dot.layoutParams?.width?.coerceAtLeast(1) ?: 24, dot.layoutParams?.width?.coerceAtLeast(1) ?: 24)
        dot.background = dotBg
        // Clears any earlier blink and restores full alpha. Repeated calls therefore never leave
        // the dot half-faded or run two animators.
        statusPulse?.cancel(); statusPulse = null; dot.alpha = 1f
        if (ready) {
            // Blinks only while registered: full alpha down to 0.35 over 900 ms and back,
            // repeating until the next refreshStatus.
            statusPulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.35f).apply {
                duration = 900; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
                start()
            }
        }
    }

    // Latches once the core has reported any real registration state; gates the
    // failure copy for None/Cleared.
    private var sawRegistration = false

    /**
     * Must agree with refreshStatus. Ok, Progress and Failed have fixed labels. Any other state
     * reads as failed only after a real state has been seen, and stays blank before that.
     */
    private fun statusLabel(state: RegistrationState): String = when (state) {
        RegistrationState.Ok -> getString(R.string.status_ready)
        RegistrationState.Progress -> getString(R.string.status_registering)
        RegistrationState.Failed -> getString(R.string.status_failed)
        // None/Cleared before the first event: blank
        else -> if (sawRegistration) getString(R.string.status_failed) else ""
    }

    /**
     * A null state counts as ended along with End, Released and Error. History is refreshed on
     * every change, and the balance only once the call is over.
     */
    override fun onCallState(state: Call.State?, message: String) {
        val ended = state == null || state == Call.State.End ||
                state == Call.State.Released || state == Call.State.Error
        if (ended) endCallUi() else updateInCallUi(state, message)
        refreshHistory()
        if (ended) refreshBalance()   // re-read the balance after a call settles
    }

    // ── In-call full screen ───────────────────────────────────────────────
    private fun wireInCall() {
        // The mic is enabled before accept(), so an answered call never starts muted from an
        // earlier toggle.
        inCallAnswer.setOnClickListener(IndexClickListener(this, 5))
        // Ends the current call, or every call the core holds when none is current. Errors are
        // ignored so a hangup tap never crashes.
        findViewById<Button>(R.id.inCallHangup).setOnClickListener(OptionClickListener(this, 4))
        // Flips the core's mic and records muted as the new inverted value. With no core, muted is
        // forced to false.
        findViewById<Button>(R.id.inCallMute).setOnClickListener(IndexClickListener(this, 6))
        // Collects the usable output routes. With more than two, it offers a chooser; with two or
        // fewer, it just toggles the speaker.
        findViewById<Button>(R.id.inCallSpeaker).setOnClickListener(OptionClickListener(this, 5))
        // DTMF during a call goes through showDtmfDialog.
        findViewById<Button>(R.id.inCallKeypad).setOnClickListener(IndexClickListener(this, 7))
        startPulse()
    }

    /**
     * Replaces any running ring animation. The three rings fade between 0.35 and 1 over 1.4 s,
     * scaled by 0.5, 0.75 and 1: at the low point their alphas are 0.175, 0.2625 and 0.35.
     */
    private fun startPulse() {
        pulseAnimator?.cancel()
        pulseAnimator = ValueAnimator.ofFloat(0.35f, 1f).apply {
            duration = 1400
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { anim ->
                val v = anim.animatedValue as Float
                findViewById<View>(R.id.pulseRing1).alpha = v * 0.5f
                findViewById<View>(R.id.pulseRing2).alpha = v * 0.75f
                findViewById<View>(R.id.pulseRing3).alpha = v
            }
            start()
        }
    }

    // ── Audio routes (ear speaker / bluetooth / loud speaker) ─────────────
    private var askedBluetooth = false
    /**
     * Runtime BLUETOOTH_CONNECT exists only on Android 12 (S) and later. It is asked at most once
     * per activity instance, with request code 3, which onRequestPermissionsResult answers by
     * restyling the audio buttons.
     */
    private fun ensureBluetoothPermission() {
        if (askedBluetooth || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED) return
        askedBluetooth = true
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 3)
    }

    /**
     * Shows each route with a label, preselects the current route, and applies the chosen one to
     * the active call, or to the core when there is no call.
     */
    private fun showRouteDialog(devices: List<AudioDevice>) {
        // Reads the output of the current call, else the first call, else the core's default. A
        // failure leaves it null, and then no item is preselected.
        val current = runCatching {
            sip.core?.let { (it.currentCall ?: it.calls.firstOrNull())?.outputAudioDevice ?: it.outputAudioDevice }
        }.getOrNull()
        val labels = devices.map {
            when (it.type) {
                AudioDevice.Type.Speaker -> getString(R.string.speaker)
                AudioDevice.Type.Earpiece -> getString(R.string.route_earpiece)
                // Bluetooth routes show the device name; a blank name falls back to the generic
                // Bluetooth label.
                AudioDevice.Type.Bluetooth, AudioDevice.Type.BluetoothA2DP -> it.deviceName.ifBlank { null } ?: getString(R.string.route_bluetooth)
                else -> getString(R.string.route_headset)
            }
        }.toTypedArray()
        // preselect where the call is actually routed
        val checked = devices.indexOfFirst { it.type == current?.type && it.deviceName == current?.deviceName }
        // checked is -1 when no device matches both the type and the name of the current route.
        // The list then opens with nothing selected.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.audio_route_title)
            .setSingleChoiceItems(labels, checked, DialogClickListener(this, devices))
            .setNeutralButton(R.string.close, null)
            .show()
    }

    /**
     * Shows the dialog before wiring the buttons. Grid child i is bound to keys[i], so the grid's
     * child order must be 1–9, then *, 0, #.
     */
    private fun showDtmfDialog() {
        val view = layoutInflater.inflate(R.layout.dtmf_dialog, null)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.keypad)
            .setView(view)
            .setNeutralButton(R.string.close, null)
            .show()
        val grid = view.findViewById<GridLayout>(R.id.dtmfGrid)
        val keys = "123456789*0#"
        for (i in 0 until grid.childCount) {
            val b = grid.getChildAt(i)
            val key = keys[i]
            b.setOnClickListener {
                // Each press plays the local tone for 90 ms and sends the digit on the current
                // call.
                toneByChar[key]?.let { tones?.startTone(it, 90) }
                try { sip.core?.currentCall?.sendDtmf(key) } catch (_: Throwable) {}
            }
        }
    }

    // DTMF digit → ToneGenerator tone
    private val toneByChar = mapOf(
        '0' to ToneGenerator.TONE_DTMF_0, '1' to ToneGenerator.TONE_DTMF_1,
        '2' to ToneGenerator.TONE_DTMF_2, '3' to ToneGenerator.TONE_DTMF_3,
        '4' to ToneGenerator.TONE_DTMF_4, '5' to ToneGenerator.TONE_DTMF_5,
        '6' to ToneGenerator.TONE_DTMF_6, '7' to ToneGenerator.TONE_DTMF_7,
        '8' to ToneGenerator.TONE_DTMF_8, '9' to ToneGenerator.TONE_DTMF_9,
        '*' to ToneGenerator.TONE_DTMF_S, '#' to ToneGenerator.TONE_DTMF_P
    )

    // phone-keypad letter → digit
    internal val t9Map: Map<Char, Char> = buildMap {
        // Maps each lowercase letter to its keypad digit. Characters missing from the map pass
        // through unchanged in updateDialSuggestions, so "anna" becomes "2662".
        for (c in "abc") put(c, '2')
        for (c in "def") put(c, '3')
        for (c in "ghi") put(c, '4')
        for (c in "jkl") put(c, '5')
        for (c in "mno") put(c, '6')
        for (c in "pqrs") put(c, '7')
        for (c in "tuv") put(c, '8')
        for (c in "wxyz") put(c, '9')
    }

    /**
     * Hides the overlay and resets audio state when no call is active or ringing. Otherwise it
     * shows the overlay, the remote name, the answer button, the ringing state, the state label
     * and the timer.
     */
    private fun updateInCallUi(state: Call.State?, message: String) {
        val inCall = sip.callActive || sip.incoming
        if (!inCall) {
            inCallScreen.visibility = View.GONE
            inCallTimer.stop()
            pulseAnimator?.cancel()
            callUiWasActive = false
            // Speaker and mute are reset only when either was on, so setSpeakerphone(false) is not
            // called on every idle update.
            if (speakerOn || muted) { speakerOn = false; muted = false; sip.setSpeakerphone(false) }
            return
        }
        inCallScreen.visibility = View.VISIBLE

        // first frame of this call's UI: unmute, start the rings and the guard
        // that closes the screen once the call is gone
        if (!callUiWasActive) {
            callUiWasActive = true
            muted = false
            handler.removeCallbacks(callUiGuard)
            // The guard polls once per second and closes the screen if the call disappears without
            // an End callback.
            handler.postDelayed(callUiGuard, 1000)
            startPulse()
        }

        updateAudioButtons()

        // caller-facing name: remote username, else full address, else the typed number
        var remote: CharSequence = sip.core?.currentCall?.remoteAddress?.username
            ?: sip.core?.currentCall?.remoteAddress?.asString()
            ?: ""
        // Falls back to the typed number when the remote address gives neither a username nor a
        // string.
        if (remote.isBlank()) remote = numberInput.text
        inCallNumber.text = remote
        // The avatar letter is the first letter or digit, uppercased. "+44 20…" gives '4', "bob"
        // gives 'B', and an empty name gives a space.
        findViewById<TextView>(R.id.inCallInitial).text =
            (remote.firstOrNull { it.isLetterOrDigit() } ?: ' ').uppercaseChar().toString()

        // The answer button and the ringtone both follow sip.incoming, so ringing stops as soon as
        // the call is no longer incoming.
        inCallAnswer.visibility = if (sip.incoming) View.VISIBLE else View.GONE
        if (sip.incoming) startRinging() else stopRinging()

        // States not listed here, such as Paused, leave the label blank rather than showing a
        // stale one.
        val label = when (state) {
            Call.State.IncomingReceived -> getString(R.string.call_incoming)
            Call.State.OutgoingInit, Call.State.OutgoingProgress -> getString(R.string.call_calling)
            Call.State.OutgoingRinging -> getString(R.string.call_ringing)
            Call.State.Connected, Call.State.StreamsRunning -> getString(R.string.call_connected)
            else -> ""
        }
        inCallState.text = label

        // The timer starts from zero at the first connected state and keeps its base across
        // Connected and StreamsRunning. Any other state stops it, and it restarts from zero if the
        // call connects again.
        val connected = state == Call.State.Connected || state == Call.State.StreamsRunning
        if (connected && !timerRunning) {
            timerRunning = true
            inCallTimer.base = SystemClock.elapsedRealtime()
            inCallTimer.start()
        } else if (!connected) {
            timerRunning = false; inCallTimer.stop()
        }
    }

    /**
     * Styles the mute and speaker buttons from the local muted and speakerOn fields, not from the
     * core. Every path that changes those fields calls this afterwards.
     */
    private fun updateAudioButtons() {
        val muteBtn = findViewById<Button>(R.id.inCallMute)
        val spkBtn = findViewById<Button>(R.id.inCallSpeaker)
        // mute: tinted when muted
        muteBtn.alpha = if (muted) 1f else 0.7f
        (muteBtn as? MaterialButton)?.iconTint =
            ColorStateList.valueOf(
                if (muted) getColor(R.color.accent) else getColor(R.color.text_primary))
        // speaker: on-state tinted + bolded label
        spkBtn.alpha = 1f
        (spkBtn as? MaterialButton)?.let {
            it.iconTint = ColorStateList.valueOf(
                if (speakerOn) getColor(R.color.accent) else getColor(R.color.text_primary))
            it.backgroundTintList = ColorStateList.valueOf(
                if (speakerOn) getColor(R.color.accent) else getColor(R.color.surface_elevated))
        }
        // label reflects current state; brightens + bolds when speaker is on
        val spkLabel = findViewById<TextView>(R.id.inCallSpeakerLabel)
        spkLabel.text = getString(if (speakerOn) R.string.speaker_on else R.string.speaker)
        spkLabel.setTextColor(
            if (speakerOn) getColor(R.color.accent) else getColor(R.color.text_dim))
        spkLabel.typeface = if (speakerOn) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    // Closes the in-call screen once no call is active or ringing; polls every second.
    private val callUiGuard = object : Runnable {
        // Stops polling once the overlay is hidden. While the overlay shows, it closes the screen
        // when neither an active nor a ringing call remains, and otherwise checks again in 1 s.
        override fun run() {
            if (inCallScreen.visibility != View.VISIBLE) return
            if (!sip.callActive && !sip.incoming) { endCallUi(); return }
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Ringing is stopped before the visibility check, so it stops even when the overlay was never
     * shown. The rest runs only once per visible call, which also keeps the end-reason toast from
     * repeating.
     */
    private fun endCallUi() {
        stopRinging()
        if (inCallScreen.visibility != View.VISIBLE) return
        inCallScreen.visibility = View.GONE
        inCallTimer.stop(); timerRunning = false
        callUiWasActive = false
        handler.removeCallbacks(callUiGuard)
        pulseAnimator?.cancel()
        if (speakerOn || muted) { speakerOn = false; muted = false; sip.setSpeakerphone(false) }
        // tell the caller why the call ended
        val toastRes = when (sip.callEndReason) {
            "Busy", "TemporarilyUnavailable" -> R.string.call_busy
            "Unauthorized", "Forbidden", "Declined", "DoNotDisturb" -> R.string.call_rejected
            "NoResponse", "ServerTimeout", "NotAnswered" -> R.string.call_no_answer
            "None", "Unknown" -> R.string.call_ended_remote
            else -> R.string.call_failed
        }
        // The reason strings are compared with the SIP core's end-reason names. Any value not
        // listed, including null, shows the generic failure text.
        Toast.makeText(this, getString(toastRes), Toast.LENGTH_LONG).show()
    }

    // incoming-call ringtone (system default ringtone)
    private fun startRinging() {
        // Returns early while already ringing, so repeated incoming-state updates never start a
        // second ringtone.
        if (ringtone?.isPlaying == true) return
        try {
            ringtone = RingtoneManager.getRingtone(
                this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            // Any failure to get or play the system ringtone leaves the call silent without
            // crashing.
            ringtone?.play()
        } catch (_: Throwable) {}
    }

    /**
     * The reference is always dropped, so the next startRinging fetches a fresh Ringtone.
     */
    private fun stopRinging() {
        try { ringtone?.stop() } catch (_: Throwable) {}
        ringtone = null
    }

    // ── Balance + minutes ─────────────────────────────────────────────────
    // Minutes the current balance buys for the typed number at its rate,
    // else null (silent).
    private fun referenceMinutes(): Double? {
        // Returns the balance divided by the rate of the typed number, for example 10.00 / 0.05 =
        // 200 minutes. It returns null when either value is unknown.
        val balance = balanceUsd ?: return null
        val rate = RateLookup.findRate(this, numberInput.text.toString()) ?: return null
        return balance / rate
    }

    /**
     * Applies the stored operator config: the welcome banner, the speak button and the minutes
     * line. Called at startup and after each config refresh.
     */
    private fun applyRemoteConfig() {
        if (gated) return
        val config = SettingsStore.load(this)
        val welcome = findViewById<TextView>(R.id.welcomeText)
        val welcomeText = config.welcomeText
        if (welcomeText != null) {
            welcome.text = welcomeText
            welcome.visibility = View.VISIBLE
        } else {
            welcome.visibility = View.GONE
        }
        // remote flag: hide the "speak balance" button
        findViewById<View>(R.id.speakBalanceButton).visibility =
            if (SettingsStore.load(this).flags["speak_enabled"] != false) View.VISIBLE else View.GONE
        updateMinutesLine()
    }

    /**
     * Recolours the balance, then shows the amount and the whole minutes it buys at the typed
     * number's rate. It hides the line when the flag disables it, or when the balance or a
     * positive rate is missing.
     */
    private fun updateMinutesLine() {
        paintBalanceAmount()
        // remote flag: hide minutes
        if (SettingsStore.load(this).flags["minutes_enabled"] == false) {
            // INVISIBLE rather than GONE, so the layout does not jump when the flag changes.
            minutesText.visibility = View.INVISIBLE
            return
        }
        val balance = balanceUsd
        val rate = RateLookup.findRate(this, numberInput.text.toString())
        if (balance != null && rate != null && rate > 0) {
            // For example, a balance of 4.5 at 0.1 per minute shows "$4.50" and 45; the minutes
            // are truncated, not rounded.
            minutesText.text = getString(R.string.minutes_line, formatUsd(balance), (balance / rate).toInt())
            minutesText.visibility = View.VISIBLE
        } else {
            // invisible: keeps balance + Call position stable while dialing
            minutesText.visibility = View.INVISIBLE
        }
    }

    private fun paintBalanceAmount() {
        balanceText.setTextColor(
            getColor(if (isBalanceLow()) R.color.error else R.color.text_primary)
        )
    }

    /**
     * Low means under 1.0 in whatever currency the balance came in. An unknown balance is never
     * low.
     */
    private fun isBalanceLow(): Boolean = balanceUsd?.let { it < 1.0 } ?: false

    /**
     * Network and config work must not block the UI, so the whole refresh is queued on io.
     */
    private fun refreshBalance(thenSpeak: Boolean = false) {
        io.execute(DeferredViewAction(this, thenSpeak, 0))
    }

    /**
     * Runs on an io thread. It refreshes the operator config first, re-applies it and re-checks
     * the gate on the UI thread, then runs the rates sync and the balance fetch as two parallel
     * jobs.
     */
    private fun refreshBalanceNow(thenSpeak: Boolean) {
        // pick up the latest operator config on each refresh
        SettingsStore.refresh(this)
        runOnUiThread(RegisterAction(this, 2))
        // rates refresh runs alongside the balance pull
        io.execute(ActivityAction(this, 3))
        io.execute(DeferredViewAction(this, thenSpeak, 1))
    }

    private fun fetchBalanceNow(thenSpeak: Boolean) {
        // The trimmed username is URL-encoded as form data, so "john doe" becomes "john+doe" in
        // the query.
        val url = getAccountName().trim().let { name ->
            val enc = java.net.URLEncoder.encode(name, "UTF-8")
            "${SettingsStore.load(this).apiBase}/getbalance/?u=$enc"
        }
        Diagnostics.log("balance GET $url")
        val result = try {
            val client = TlsClients.getSecureClient(applicationContext)
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                val bodyStr = (response.body?.string() ?: "").trim()
                // Only the first 300 characters are kept for diagnostics, with "..." marking a
                // cut.
                Diagnostics.body = if (bodyStr.length > 300) bodyStr.take(300) + "..." else bodyStr
                Diagnostics.log("balance HTTP ${response.code} body=${Diagnostics.body}")
                when {
                    // A 404 counts as a missing account only when the body says "unknown account".
                    // Other 404s are treated as service errors, so they fall back to the cached
                    // balance.
                    response.code == 404 ->
                        // "unknown account" is the only 404 that means the account is missing
                        if (bodyStr.contains("unknown account", ignoreCase = true))
                            BalanceParser.BalanceResult.Err("unknown account", true)
                        else
                            BalanceParser.BalanceResult.Err("service error 404", false)
                    // Any other non-2xx code becomes a retryable service error; only 2xx bodies
                    // reach the parser.
                    !response.isSuccessful ->
                        BalanceParser.BalanceResult.Err("service error ${response.code}", false)
                    else -> BalanceParser.parseBalance(bodyStr)
                }
            }
        } catch (e: java.net.SocketTimeoutException) {
            BalanceParser.BalanceResult.Err("connection timed out", false)
        } catch (e: java.net.UnknownHostException) {
            BalanceParser.BalanceResult.Err("no connection", false)
        } catch (e: java.net.ConnectException) {
            BalanceParser.BalanceResult.Err("no connection", false)
        } catch (e: javax.net.ssl.SSLPeerUnverifiedException) {
            // SSLPeerUnverifiedException and SSLHandshakeException both extend SSLException, so
            // they must be caught before it or their specific messages would never be used.
            BalanceParser.BalanceResult.Err("secure connection failed (hostname)", false)
        } catch (e: javax.net.ssl.SSLHandshakeException) {
            BalanceParser.BalanceResult.Err("secure connection failed (certificate)", false)
        } catch (e: javax.net.ssl.SSLException) {
            BalanceParser.BalanceResult.Err("secure connection failed (tls)", false)
        } catch (e: Throwable) {
            // Anything else, including parser exceptions, becomes a generic network error rather
            // than crashing the io thread.
            BalanceParser.BalanceResult.Err("network error", false)
        }
        // Views and balanceUsd are only touched on the UI thread.
        runOnUiThread { applyBalanceResult(result, thenSpeak) }
    }

    /**
     * Success saves and paints the new balance. An unknown account clears the balance outright.
     * Any other error shows the cached balance for this account with a dated note, or an error
     * line when nothing is cached.
     */
    private fun applyBalanceResult(result: BalanceParser.BalanceResult, thenSpeak: Boolean) {
        when (result) {
            is BalanceParser.BalanceResult.Ok -> {
                // The persisted record is account|amount|currency|epoch-millis, for example
                // "alice|12.5|USD|<millis>". The account prefix keeps another login's balance from
                // being shown.
                val balance = result.balance
                val currency = result.currency.ifBlank { "USD" }
                // persist last-known per account, shown dated when a later fetch fails
                getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
                    .putString("last_balance", "${getAccountName()}|$balance|$currency|${System.currentTimeMillis()}")
                    .apply()
                // Stored as is even when the currency is not USD; the minutes estimate divides it
                // by the rate regardless.
                balanceUsd = balance
                balanceText.text = formatMoney(balance, currency)
                balanceError.visibility = View.GONE
                updateMinutesLine()
                // Speaks only after a fetch started by the speak button, using the fresh balance
                // and the minutes for the typed number.
                if (thenSpeak) tts.speak(balance, referenceMinutes())
            }
            is BalanceParser.BalanceResult.Err -> {
                // No cached value is shown here, because a missing account must not look as if it
                // still had money.
                if (result.notFound) {
                    // account is not known to the billing system: clear the
                    // value rather than mask it with a cached balance
                    balanceUsd = null
                    balanceText.text = getString(R.string.balance_unknown)
                    balanceError.text = getString(R.string.balance_account_missing)
                    balanceError.visibility = View.VISIBLE
                    updateMinutesLine()
                    if (thenSpeak) Toast.makeText(this, R.string.balance_account_missing, Toast.LENGTH_SHORT).show()
                } else {
                    // cached is (amount, currency, saved time in millis), read for the current
                    // account only.
                    val cached = CredentialStore.loadLastBalance(this, getAccountName())
                    val failReason = result.message
                    if (cached != null) {
                        balanceUsd = cached.first
                        balanceText.text = formatMoney(cached.first, cached.second)
                        // The cached amount is shown with when it was saved and why the live fetch
                        // failed.
                        balanceError.text = lastKnownLabel(cached.third, failReason)
                        updateMinutesLine()
                    } else {
                        balanceText.text = getString(R.string.balance_unknown)
                        balanceError.text = getString(R.string.balance_error, failReason)
                    }
                    balanceError.visibility = View.VISIBLE
                    // The failure toast is shown only when the user asked for the balance to be
                    // spoken, so background refreshes fail quietly.
                    if (thenSpeak) Toast.makeText(this, failReason, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Paints the cached amount with a "refreshing" note at startup. The first fetch result then
     * overwrites both. It returns quietly when nothing is cached.
     */
    private fun showCachedBalance() {
        val cached = CredentialStore.loadLastBalance(this, getAccountName()) ?: return
        balanceUsd = cached.first
        balanceText.text = formatMoney(cached.first, cached.second)
        balanceError.text = getString(R.string.balance_refreshing)
        balanceError.visibility = View.VISIBLE
        updateMinutesLine()
    }

    /**
     * A non-positive time gives the undated text. Otherwise the date is formatted in the device
     * locale, and the error variant is used whenever a fail reason is given.
     */
    private fun lastKnownLabel(timeMillis: Long, failReason: String?): String {
        val date = if (timeMillis > 0)
            SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
                .format(Date(timeMillis)) else null
        return if (date != null)
            getString(if (failReason != null) R.string.balance_last_known_error
                      else R.string.balance_last_known, date, failReason ?: "")
        else getString(R.string.balance_last_known_no_date)
    }

    /**
     * Runs on an io thread. A body is persisted and installed only after parseRates accepts it, so
     * a failed or malformed fetch leaves the previous rates in use.
     */
    private fun syncRatesNow() {
        try {
            val client = TlsClients.getSecureClient(applicationContext)
            val request = Request.Builder()
                .url("${SettingsStore.load(this).apiBase}/rates.json")
                .build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string() ?: ""
                    if (RateLookup.parseRates(body) != null) {
                        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
                            .edit().putString("rates_json", body).apply()
                        RateLookup.cachedRates = RateLookup.parseRates(body)
                    }
                }
            }
        } catch (_: Throwable) {
            // keep cached rates
        }
        // Runs whether or not the sync succeeded, so the minutes line reflects whichever rates are
        // now cached.
        runOnUiThread(ActivityAction(this, 2))
    }

    /**
     * USD or a blank currency gives "$3.50"; anything else gives "3.50 EUR". The check ignores
     * case, so "usd" also gets the dollar sign.
     */
    private fun formatMoney(amount: Double, currency: String): String =
        if (currency.isBlank() || currency.equals("USD", ignoreCase = true)) formatUsd(amount)
        else String.format(Locale.US, "%.2f %s", amount, currency)   // no $ on non-USD

    /**
     * Locale.US keeps the decimal point a dot in every app language; 2 becomes "$2.00" and -0.5
     * becomes "$-0.50".
     */
    private fun formatUsd(amount: Double): String =
        "$" + String.format(Locale.US, "%.2f", amount)

    // Strips the server host, a hidden token, IPv4 addresses and SIP user parts
    // from a message, collapses whitespace and trims separators.
    private fun scrub(text: String): String {
        val withoutHost = text.replace(SettingsStore.load(this).serverHost, "", ignoreCase = true)
        val masked = LocaleContexts.encodedLiteral.copyOf(20)
        val bytes = ByteArray(masked.size) { (masked[it] xor 0x5a).toByte() }
        val withoutToken = withoutHost.replace(String(bytes, Charsets.UTF_8), "", ignoreCase = true)
        return withoutToken
            .replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"), "")
            .replace(Regex("sip:[^\\s]+@"), "")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-', ':')
    }

    // ── Settings tab ──────────────────────────────────────────────────────
    private fun wireSettingsTab() {
        // Fills the fields from the stored credentials. Saving goes through saveSettingsNow, and
        // logout goes back to LoginActivity.
        settingsUsername.setText(CredentialStore.loadUsername(this))
        settingsPassword.setText(CredentialStore.loadPassword(this))
        findViewById<Button>(R.id.saveSettingsButton).setOnClickListener(OptionClickListener(this, 0))
        wireLangToggle()
        findViewById<Button>(R.id.logoutButton).setOnClickListener(IndexClickListener(this, 1))
    }

    // EN / AR segmented language toggle; Arabic when nothing is saved
    private fun wireLangToggle() {
        // cur is read once while wiring. switchLanguage always restarts the activity, so the
        // toggle is rebuilt with the new value and never goes stale.
        val en = findViewById<TextView>(R.id.langOptionEn)
        val ar = findViewById<TextView>(R.id.langOptionAr)
        val prefs = getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
        val saved = prefs.getString("lang", "") ?: ""
        // Nothing saved counts as Arabic, both for highlighting and for ignoring taps on the
        // already-active option.
        val cur = if (saved.isBlank()) "ar" else saved
        en.setBackgroundResource(if (cur.startsWith("en")) R.drawable.bg_segment_on else 0)
        en.setTextColor(getColor(if (cur.startsWith("en")) R.color.on_action else R.color.text_secondary))
        ar.setBackgroundResource(if (cur.startsWith("ar")) R.drawable.bg_segment_on else 0)
        ar.setTextColor(getColor(if (cur.startsWith("ar")) R.color.on_action else R.color.text_secondary))
        en.setOnClickListener { if (!cur.startsWith("en")) switchLanguage("en") }
        ar.setOnClickListener(TextClickListener(cur, this))
    }

    /**
     * Saves the choice and sets the JVM default locale. It then restarts with CLEAR_TASK |
     * NEW_TASK, so attachBaseContext wraps the new activity in the new language. The tab and
     * number extras are read back in onCreate.
     */
    private fun switchLanguage(value: String) {
        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit().putString("lang", value).apply()
        Locale.setDefault(Locale(value))
        // restart the activity, keeping the open tab and the dialed number
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("extra_open_tab", findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
        intent.putExtra("extra_dial_number", numberInput.text.toString())
        startActivity(intent)
        finish()
    }

    /**
     * Blank username or password aborts silently. The change checks are made before saving,
     * because they compare against the stored values that the save overwrites.
     */
    private fun saveSettingsNow() {
        val username = settingsUsername.text.toString().trim()
        val password = settingsPassword.text.toString()
        if (username.isBlank() || password.isBlank()) return
        val callerId = callerIdInput.text.toString().trim()
        // The password is compared untrimmed, exactly as typed.
        val credentialsChanged = username != CredentialStore.loadUsername(this) ||
                password != CredentialStore.loadPassword(this)
        val callerIdChanged = callerId != (getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .getString("caller_id", "") ?: "")
        CredentialStore.saveUsername(this, username)
        CredentialStore.savePassword(this, password)
        // caller-id override applied to outgoing calls
        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .edit().putString("caller_id", callerId).apply()
        // explicit user config → setup is done
        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .edit().putBoolean("setup_done", true).apply()
        dialUsername.text = username
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
        fillInfoTab()
        // re-register + re-pull only when something actually changed
        if (credentialsChanged || callerIdChanged) { registerNow(); refreshBalance() }
        // Switching to the dial tab with navReady set also marks setup_done through the nav
        // listener.
        findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.tab_dial
    }

    // ── Contacts tab (device contacts + on-call name lookup) ──────────
    private fun wireContactsTab() {
        // expandable rows: tap toggles the row's actions (call/log)
        findViewById<EditText>(R.id.contactsSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { applyContactFilter() }
        })
        // Tapping the expanded row collapses it, and tapping another row moves the expansion
        // there. Rebinding draws the change through ContactAdapter.
        contactsList.setOnItemClickListener { _, _, position, _ ->
            expandedContact = if (expandedContact == position) -1 else position
            (contactsList.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }
    }

    /**
     * Position in shownContacts of the expanded row, or -1 for none. It is reset on every filter,
     * because positions change.
     */
    private var expandedContact = -1
    /**
     * All (name, number) pairs from the last contacts read, capped and de-duplicated by
     * readContacts.
     */
    private var allContacts: List<Pair<String, String>> = emptyList()

    var shownContacts: List<Pair<String, String>> = emptyList()
        private set

    /**
     * Names are matched case-insensitively. Numbers are matched as a raw substring of the stored
     * text, so "ann" finds "Anna" and "0794" finds "07946 000000", while "07 94" does not.
     */
    private fun applyContactFilter() {
        val q = findViewById<EditText>(R.id.contactsSearch).text.toString().trim().lowercase()
        shownContacts = if (q.isEmpty()) allContacts
        else allContacts.filter { it.first.lowercase().contains(q) || it.second.contains(q) }
        // Replaces any loading or permission text, so the empty view only reads "no contacts" once
        // a list exists.
        contactsEmpty.text = getString(R.string.contacts_empty)
        contactsEmpty.visibility = if (shownContacts.isEmpty()) View.VISIBLE else View.GONE
        expandedContact = -1
        contactsList.adapter = ContactAdapter()
    }

    /**
     * Any change in phone contacts clears the loaded list and name cache and reads again. Without
     * permission, the change is ignored.
     */
    private val contactsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) return
            // contactsLoaded must be cleared first, or loadContacts would return straight away.
            contactsLoaded = false
            allContacts = emptyList()
            contactNameCache.clear()
            loadContacts()
        }
    }

    /**
     * Without permission, it shows the permission text and asks with request code 2. With contacts
     * already loaded it does nothing. Otherwise it registers the observer once and starts the read
     * on io.
     */
    private fun loadContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED) {
            contactsEmpty.text = getString(R.string.contacts_permission)
            contactsEmpty.visibility = View.VISIBLE
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), 2)
            return
        }
        if (contactsLoaded) return
        if (!observerRegistered) {
            contentResolver.registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactsObserver)
            observerRegistered = true
        }
        contactsEmpty.text = getString(R.string.contacts_loading)
        contactsEmpty.visibility = View.VISIBLE
        // cursor query runs off the main thread
        io.execute(ActivityAction(this, 1))
    }

    /**
     * Runs on an io thread. Rows are read in name order, rows with a null name or number are
     * skipped, and reading stops at 1000 unique name+number pairs. Failures keep whatever was read
     * so far.
     */
    private fun readContacts() {
        // capped at 1000 entries, de-duplicated by name + number
        val seen = LinkedHashMap<String, Pair<String, String>>()
        try {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
            )?.use { c ->
                while (c.moveToNext() && seen.size < 1000) {
                    val name = c.getString(0) ?: continue
                    val number = c.getString(1) ?: continue
                    // The same name with the same number is kept once. The same name with
                    // different numbers stays as separate entries.
                    seen.putIfAbsent("$name|$number", name to number)
                }
            }
        } catch (_: Throwable) { /* e.g. READ_CONTACTS revoked mid-run */ }
        val list = seen.values.toList()
        // Publishes on the UI thread and refreshes every view that uses contact names: the list,
        // the dial match, the suggestions and history.
        runOnUiThread {
            contactsLoaded = true
            allContacts = list
            contactNameCache.clear()
            applyContactFilter()
            updateContactMatch()
            updateDialSuggestions()
            refreshHistory()   // re-resolve names on logged calls
        }
    }

    // Per-number resolved-name cache; null caches "no match" too.
    // Cleared after each allContacts rebuild.
    private val contactNameCache = HashMap<String, String?>()

    /** Contact name for a number, matched by trailing digits (at least 7 on
     *  both sides, format-insensitive). Memoized per number. */
    private fun contactNameFor(number: String): String? {
        if (contactNameCache.containsKey(number)) return contactNameCache[number]
        val q = number.filter { it.isDigit() }
        val name = if (q.length >= 7) allContacts.firstOrNull { (_, phone) ->
            val d = phone.filter { it.isDigit() }
            d.length >= 7 && (q.endsWith(d) || d.endsWith(q))
        }?.first else null
        contactNameCache[number] = name
        return name
    }

    // Contact suggestions under the number while dialing
    private fun updateDialSuggestions() {
        // Lists the contacts that T9MatchFunction scores as a match, best first. The list is not
        // capped and is rebuilt on each edit.
        val box = findViewById<LinearLayout>(R.id.dialSuggestions)
        val q = numberInput.text.toString()
        val digits = q.filter { it.isDigit() }
        // Shown only while the field holds digits and '+', with at least one digit, and contacts
        // permission is granted. "*21#" or empty text hides the box.
        val dialing = digits.isNotEmpty() &&
            q.all { it.isDigit() || it == '+' } &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        box.removeAllViews()
        if (!dialing) { box.visibility = View.GONE; return }
        val variants = typedVariants(digits)
        // Scored by T9MatchFunction: a number prefix before a number substring before a name match.
        val matches = allContacts.asSequence()
            .map(T9MatchFunction(digits, variants, this))
            .filter(ScoreBelowNineFilter)
            .sortedWith(EntryKeyComparator())
            .distinctBy { it.second + "|" + it.third }
            .toList()
        if (matches.isEmpty()) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        // 34 dp converted to pixels, so rows keep the same physical height on every screen
        // density.
        val rowH = (34 * resources.displayMetrics.density).toInt()
        for ((_, name, number) in matches) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowH)
            }
            val nameView = TextView(this).apply {
                text = name; setTextColor(getColor(R.color.text_primary)); textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val num = TextView(this).apply {
                text = number; setTextColor(getColor(R.color.text_secondary)); textSize = 12f
                // Forces numbers left-to-right, so '+' and digit groups are not reordered in the
                // Arabic layout.
                textDirection = View.TEXT_DIRECTION_LTR
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                gravity = Gravity.END
            }
            row.addView(nameView); row.addView(num)
            // Fills the number and puts the cursor at the end, which re-runs the text watcher.
            row.setOnClickListener(TextClickListener(this, number))
            box.addView(row)
        }
    }

    /**
     * Shows the contact name for the typed number only when it has at least 7 digits, the same
     * threshold contactNameFor requires.
     */
    private fun updateContactMatch() {
        val tv = findViewById<TextView>(R.id.contactMatchName)
        val digits = numberInput.text.toString().filter { it.isDigit() }
        val name = if (digits.length >= 7) contactNameFor(numberInput.text.toString()) else null
        if (name != null) {
            tv.text = name
            tv.visibility = View.VISIBLE
        } else {
            // invisible not gone: the pad must not shift as you type
            tv.text = ""
            tv.visibility = View.INVISIBLE
        }
    }

    // International + local prefix variants of what was typed (00 prefix
    // dropped, country codes of 1-3 digits skipped). Too-short variants skipped.
    private fun typedVariants(typed: String): Set<String> {
        val out = mutableSetOf(typed)
        val stripped = typed.trimStart('0')
        out.add(stripped)
        if (typed.startsWith("00")) {
            val body = typed.removePrefix("00")   // international without the 00
            out.add(body)
            out.add(body.trimStart('0'))
            // try every plausible country-code length (1-3) for subscriber matching
            for (i in 1..3) if (body.length > i + 3) {
                val sub = body.substring(i)
                out.add(sub); out.add(sub.trimStart('0'))
            }
        }
        return out.filter { it.length >= 3 }.toSet()
    }

    // Filtered contacts; a tapped row expands to call / log actions.
    inner class ContactAdapter : BaseAdapter() {
        override fun getCount() = shownContacts.size
        override fun getItem(p: Int) = shownContacts[p]
        override fun getItemId(p: Int) = p.toLong()
        /**
         * Recycled rows keep their RowHolder in the view tag, so findViewById runs only when a row
         * is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: RowHolder
            if (convertView == null) {
                row = layoutInflater.inflate(R.layout.contact_row, parent, false)
                holder = RowHolder(row)
                row.tag = holder
            } else {
                row = convertView
                holder = convertView.tag as RowHolder
            }
            val (name, number) = shownContacts[position]
            holder.avatar.text = name.firstOrNull()?.uppercase() ?: "#"
            holder.name.text = name
            holder.number.text = number
            // --- expansion: toggle-driven, tracks across rebinding ---
            val expanded = position == expandedContact
            row.setBackgroundResource(if (expanded) R.drawable.bg_row_expanded else 0)
            val actions = holder.actions
            // Fades in only when a row becomes expanded. An already visible row is not re-animated
            // on later rebinds.
            if (expanded && actions.visibility != View.VISIBLE) {
                actions.visibility = View.VISIBLE
                actions.alpha = 0f
                actions.translationY = -6f * resources.displayMetrics.density
                actions.animate().alpha(1f).translationY(0f).setDuration(180).start()
            } else if (!expanded) {
                // A running fade-in is cancelled so a collapsing recycled row does not finish
                // animating after it is hidden.
                actions.animate().cancel()
                actions.visibility = View.GONE
            }
            // Listeners are reset on every bind because rows are recycled. The number is read at
            // click time from shownContacts[position].
            holder.callButton.setOnClickListener {
                val target = shownContacts[position].second
                numberInput.setText(target)
                numberInput.setSelection(target.length)
                // Calls at once, unlike the dial tab, and also leaves the number in the dial
                // field.
                sip.placeCall(target)
            }
            holder.logButton.setOnClickListener { showNumberLog(shownContacts[position].second) }
            return row
        }
    }

    // Per-row view cache.
    class RowHolder(row: View) {
        val avatar: TextView = row.findViewById(R.id.rowAvatar)
        val name: TextView = row.findViewById(R.id.rowName)
        val number: TextView = row.findViewById(R.id.rowNumber)
        val actions: View = row.findViewById(R.id.rowActions)
        val callButton: View = row.findViewById(R.id.rowCall)
        val logButton: View = row.findViewById(R.id.rowLog)
    }

    // call history rows: name (or number) plus a direction / duration line
    inner class HistoryAdapter : BaseAdapter() {
        override fun getCount() = historyEntries.size
        override fun getItem(p: Int) = historyEntries[p]
        override fun getItemId(p: Int) = p.toLong()
        /**
         * Rows are recycled but views are looked up on every bind. Names come from the memoized
         * contactNameFor, so scrolling does not rescan contacts.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.history_row, parent, false)
            val entry = historyEntries[position]
            val known = contactNameFor(entry.number)
            // name, or the number pinned LTR when unknown
            val primary = row.findViewById<TextView>(R.id.historyPrimary)
            primary.text = known ?: entry.number
            // Unknown numbers are forced LTR. Names keep the text direction of their own script.
            primary.textDirection = if (known == null) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_ANY_RTL
            // stats line: → 5m 23s, status tail, "number • " prefix when the name is known
            val arrow = if (entry.outgoing) "→" else "←"
            val dur = "${entry.durationSec / 60}m ${entry.durationSec % 60}s"
            val status = if (entry.success) "" else " • " + getString(R.string.detail_missed)
            val prefix = if (known != null) entry.number + " • " else ""
            val secondary = row.findViewById<TextView>(R.id.historySecondary)
            // With a known name, a missed outgoing call reads, for example, "020 7946 0000 • → 5m
            // 23s • Missed".
            secondary.text = "$prefix$arrow $dur$status"
            secondary.textDirection = View.TEXT_DIRECTION_LTR  // RTL must not reorder stats
            return row
        }
    }

    /**
     * Marks an attempt in flight, re-arms the 20 s timeout, and starts doRegister on io. A
     * non-forced call while another attempt is in flight is dropped.
     */
    private fun registerNow(force: Boolean = false) {
        // never stack registration attempts unless forced
        if (registering && !force) return
        registering = true
        // a stalled registration gets no callback; time it out and retry
        handler.removeCallbacks(regTimeout)
        handler.postDelayed(regTimeout, REG_TIMEOUT_MS)
        statusText.text = getString(R.string.status_registering)
        io.execute(RegisterAction(this, 1))
    }

    /**
     * Runs off the main thread, from registerNow or netCallback. The current route's transport is
     * written to preferences and read back as the transport argument, so the core and the saved
     * setting always agree.
     */
    private fun doRegister() {
        // current route: host + transport; the transport is saved for the core
        val route = RouteSelector.currentRoute(this)
        getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
            .edit().putString("transport", route.second).apply()
        val prefs = getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE)
        sip.register(
            route.first,
            RouteSelector.portFor(this, route.second),
            CredentialStore.loadUsername(this),
            CredentialStore.loadPassword(this),
            prefs.getString("transport", "udp") ?: "udp",
            prefs.getString("caller_id", "") ?: ""
        )
        // Cleared once register returns, before the outcome is known; regTimeout stays armed until
        // success or its own retry.
        runOnUiThread(RegisterAction(this, 0))
    }

    // ── Lifecycle: keep registered in background, re-register on resume ───
    override fun onResume() {
        // Does nothing for a blocked build. Otherwise it re-attaches the callbacks, refreshes the
        // visible page, starts the 45 s watchdog and refreshes the balance.
        super.onResume()
        if (gated) return   // never touch the SIP core / balance when blocked
        // Added under a lock on the list itself; onPause removes it again through
        // sip.removeListener.
        synchronized(sip.listeners) { sip.listeners.add(this) }
        // reflect the current tab
        syncPages(findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
        // The first watchdog check runs 45 s after resume; it then reposts itself.
        handler.postDelayed(regRetry, 45_000)
        // keep the balance fresh every time the app returns to the foreground
        refreshBalance()
    }

    /**
     * Code 2 reloads contacts once READ_CONTACTS is granted. Code 3 restyles the audio buttons
     * whatever the answer. The microphone request (code 1) has no follow-up.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 2 = READ_CONTACTS, 3 = BLUETOOTH_CONNECT
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadContacts()
        if (requestCode == 3) { try { updateAudioButtons() } catch (_: Throwable) {} }
    }

    /**
     * Asks only when RECORD_AUDIO is missing; a denial is not handled here.
     */
    private fun ensureMicPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }


    /**
     * Runs on a ConnectivityManager thread, so the register work is queued on io. It skips when no
     * username is set, and it bypasses the registering flag and the timeout.
     */
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (sip.username.isBlank()) return
            // a new default network: register again over it
            io.execute(RegisterAction(this@MainActivity, 1))
        }
    }

    /**
     * Cancels pending handler work and ringing, then releases system resources. The unregister
     * calls are wrapped because the gated path never registered the network callback or the
     * contacts observer.
     */
    override fun onDestroy() {
        handler.removeCallbacks(regTimeout)
        handler.removeCallbacks(callUiGuard)
        stopRinging()
        super.onDestroy()
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(netCallback)
        } catch (_: Throwable) {}
        try { contentResolver.unregisterContentObserver(contactsObserver) } catch (_: Throwable) {}
        pulseAnimator?.cancel()
        tones?.release()
        // Stops and shuts down the speech engine; any failure is ignored so teardown always
        // completes.
        try { tts.engine.stop(); tts.engine.shutdown() } catch (_: Throwable) {}
    }}
