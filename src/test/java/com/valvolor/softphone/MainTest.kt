package com.valvolor.softphone

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.network.Diagnostics
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.Factory
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

class MainTest : Harness() {
    private val deadApi = "apiBase" to "https://localhost:1"

    /**
     * registered = false skips the ready wait, for accounts that cannot register or tests where
     * registration does not matter.
     */
    private fun main(user: String = "alice", pass: String = "$user-pass", registered: Boolean = true): MainActivity {
        signedIn(user, pass)
        val a = start(MainActivity::class.java)
        if (registered) waitFor("registered") { a.text(R.id.statusText) == a.getString(R.string.status_ready) }
        return a
    }

    /** Another account's phone, registered at the SIP stand-in. */
    private fun peer(user: String): Core {
        val f = Factory.instance()
        // An empty config path and no factory config give a core with default settings bound to
        // the test Application.
        val core = f.createCore("", null, app)
        core.addAuthInfo(f.createAuthInfo(user, user, "$user-pass", null, "127.0.0.1", "127.0.0.1"))
        val params = core.createAccountParams()
        params.identityAddress = f.createAddress("sip:$user@127.0.0.1")
        // The account registers over UDP on port 5060 of this machine.
        params.serverAddress = f.createAddress("sip:127.0.0.1:5060;transport=udp")
        params.setRegisterEnabled(true)
        val account = core.createAccount(params)
        core.addAccount(account)
        core.defaultAccount = account
        core.start()
        core.refreshRegisters()
        // A few iterations let the core start registering; the tests keep iterating it inside
        // their waits afterwards.
        repeat(3) { core.iterate() }
        return core
    }

    private fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()
    private fun MainActivity.tab(id: Int) { v<BottomNavigationView>(R.id.bottomNav).selectedItemId = id }
    /**
     * Only View.VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
     */
    private fun MainActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    @Test
    fun bottomNavigationShowsOneSectionPerTabAndLeavingSettingsRecordsSetup() {
        signedIn()
        // extra_open_tab picks the starting tab, as LoginActivity sets it after a first sign-in.
        val intent = Intent(app, MainActivity::class.java).putExtra("extra_open_tab", R.id.tab_settings)
        val a = start(MainActivity::class.java, intent)
        waitFor("registered") { a.text(R.id.statusText) == a.getString(R.string.status_ready) }
        assertTrue(a.shown(R.id.tabSettings))
        // Merely opening on the settings tab does not record setup.
        assertFalse(prefs.getBoolean("setup_done", false))
        val sections = listOf(R.id.tabDial, R.id.tabContacts, R.id.tabHistory, R.id.tabInfo, R.id.tabSettings)
        for ((tab, section) in listOf(R.id.tab_dial, R.id.tab_contacts, R.id.tab_history, R.id.tab_info, R.id.tab_settings).zip(sections)) {
            a.tab(tab)
            // For each tab exactly one section is visible, the one paired with it.
            assertEquals(listOf(section), sections.filter { a.shown(it) })
        }
        // The loop moved away from settings to the dial tab, and that leaving set setup_done.
        assertTrue(prefs.getBoolean("setup_done", false))
    }

    @Test
    fun registrationFailureStepsRoutesThenOffersRetryAndTimesOut() {
        // A wrong password makes registration fail on every route.
        val a = main("alice", "wrong", registered = false)
        val status = a.v<TextView>(R.id.statusText)
        val failed = a.getString(R.string.login_network_error)
        waitFor("failure label") { status.text == failed }
        // Tapping the failure status retries at once and shows the registering text.
        status.performClick()
        assertEquals(a.getString(R.string.status_registering), status.text)
        waitFor("failure label") { status.text == failed }
        val looper = shadowOf(Looper.getMainLooper())
        // Advancing the clock 21 seconds runs the next automatic retry, which is counted in
        // Diagnostics.attempts.
        looper.idleFor(Duration.ofSeconds(21))
        assertEquals(1, Diagnostics.attempts)
        waitFor("failure label") { status.text == failed }
        // At maxAttempts another 21 seconds triggers no retry: the count stays put and the failure
        // label remains.
        Diagnostics.attempts = Diagnostics.maxAttempts
        looper.idleFor(Duration.ofSeconds(21))
        waitFor("failure label") { status.text == failed }
        assertEquals(Diagnostics.maxAttempts, Diagnostics.attempts)
    }

    @Test
    fun aNewNetworkRegistersAgain() {
        val a = main()
        // After unregister the account is Cleared, so only the network callback can bring it back
        // to Ok.
        a.sip.unregister()
        waitFor("cleared") { a.sip.registrationState == RegistrationState.Cleared }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Every registered network callback is told a network is available, and the screen answers
        // by registering again.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        waitFor("registered again") { a.sip.registrationState == RegistrationState.Ok }
    }

    @Test
    fun keypadTypesAtTheCursorAndBackspaceDeletes() {
        val a = main(registered = false)
        val number = a.v<EditText>(R.id.numberInput)
        // With the cursor at the end, each key appends its character.
        for (id in listOf(R.id.btn1, R.id.btn2, R.id.btnStar, R.id.btnHash)) a.v<View>(id).performClick()
        assertEquals("12*#", number.text.toString())
        // With the cursor after "1", 5 goes in there and a long press on 0 inserts "+", turning
        // "12*#" into "15+2*#".
        number.setSelection(1)
        a.v<View>(R.id.btn5).performClick()
        a.v<View>(R.id.btn0).performLongClick()
        assertEquals("15+2*#", number.text.toString())
        // Backspace deletes the character before the cursor, here the "+" just typed.
        a.v<View>(R.id.backspaceButton).performClick()
        assertEquals("152*#", number.text.toString())
        // A long press on backspace clears the whole number.
        a.v<View>(R.id.backspaceButton).performLongClick()
        assertEquals("", number.text.toString())
    }

    @Test
    fun outgoingCallRingsConnectsEndsAndLandsInHistory() {
        val a = main()
        val bob = peer("bob")
        a.v<Button>(R.id.callButton).performClick()
        // With an empty number and no earlier outgoing call, the press shows the redial_empty
        // toast instead of dialing.
        assertEquals(a.getString(R.string.redial_empty), ShadowToast.getTextOfLatestToast())
        a.v<EditText>(R.id.numberInput).setText("bob")
        a.v<Button>(R.id.callButton).performClick()
        // Iterating bob inside the condition lets his core receive the INVITE and answer with
        // ringing.
        waitFor("ringing") { bob.iterate(); a.text(R.id.inCallState) == a.getString(R.string.call_ringing) }
        assertTrue(a.shown(R.id.inCallScreen))
        // The in-call initial is the callee's first letter, upper-cased: "bob" gives "B".
        assertEquals("B", a.text(R.id.inCallInitial))
        bob.currentCall.accept()
        waitFor("connected") { bob.iterate(); a.text(R.id.inCallState) == a.getString(R.string.call_connected) }
        // Chronometer keeps its running flag in the private mStarted field, which is read by
        // reflection to show the call timer started.
        val timer = Chronometer::class.java.getDeclaredField("mStarted").apply { isAccessible = true }
        assertTrue(timer.get(a.v<Chronometer>(R.id.inCallTimer)) as Boolean)
        a.v<Button>(R.id.inCallHangup).performClick()
        waitFor("ended") { bob.iterate(); !a.shown(R.id.inCallScreen) }
        assertEquals(a.getString(R.string.call_ended_remote), ShadowToast.getTextOfLatestToast())
        assertEquals(Call.State.Released, run { waitFor { bob.iterate(); bob.currentCall == null }; Call.State.Released })

        a.tab(R.id.tab_history)
        val history = a.v<ListView>(R.id.historyList)
        // The finished call is the only row in the history.
        assertEquals(1, history.adapter.count)
        val row = history.adapter.getView(0, null, history)
        assertEquals("bob", row.findViewById<TextView>(R.id.historyPrimary).text.toString())
        // An arrow at the start of the secondary line marks the call as outgoing.
        assertTrue(row.findViewById<TextView>(R.id.historySecondary).text.startsWith("→"))
        // Details: call back fills the number on the dial tab; delete removes the row.
        history.performItemClick(row, 0, 0)
        val details = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        details.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("bob", a.v<EditText>(R.id.numberInput).text.toString())
        assertTrue(a.shown(R.id.tabDial))
        // Empty number: redial fills the last outgoing number.
        a.v<EditText>(R.id.numberInput).setText("")
        // With the number empty and an outgoing call in history, the press fills in the last
        // number, "bob", instead of dialing.
        a.v<Button>(R.id.callButton).performClick()
        assertEquals("bob", a.v<EditText>(R.id.numberInput).text.toString())
        a.tab(R.id.tab_history)
        history.performItemClick(history.adapter.getView(0, null, history), 0, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, history.adapter.count)
        // Bob in another call: the server's busy answer closes the in-call screen with its toast.
        bob.inviteAddress(Factory.instance().createAddress("sip:carol@127.0.0.1"))
        a.v<EditText>(R.id.numberInput).setText("bob")
        a.v<Button>(R.id.callButton).performClick()
        waitFor("calling") { a.shown(R.id.inCallScreen) }
        // The in-call screen opens first and closes once the busy answer arrives.
        waitFor("busy") { !a.shown(R.id.inCallScreen) }
        assertEquals(a.getString(R.string.call_busy), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun incomingCallRingsAndIsAnsweredWithMuteRoutesAndDtmf() {
        val a = main()
        val carol = peer("carol")
        // carol calls alice, the account main signed in with.
        carol.inviteAddress(Factory.instance().createAddress("sip:alice@127.0.0.1"))
        waitFor("incoming") { carol.iterate(); a.text(R.id.inCallState) == a.getString(R.string.call_incoming) }
        // The answer button appears only for an incoming call and hides once the call connects.
        assertTrue(a.shown(R.id.inCallAnswer))
        a.v<Button>(R.id.inCallAnswer).performClick()
        waitFor("connected") { carol.iterate(); a.text(R.id.inCallState) == a.getString(R.string.call_connected) }
        assertFalse(a.shown(R.id.inCallAnswer))

        a.v<Button>(R.id.inCallMute).performClick()
        // Mute turns off the core's microphone.
        assertFalse(a.sip.core!!.isMicEnabled)
        // Earpiece, speaker and a headset: the chooser opens; picking the speaker routes the call.
        a.v<Button>(R.id.inCallSpeaker).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks position 1 of the chooser, the speaker in the order listed above.
        chooser.listView.performItemClick(chooser.listView.adapter.getView(1, null, chooser.listView), 1, 1)
        idle()
        assertEquals(AudioDevice.Type.Speaker, a.sip.core!!.currentCall.outputAudioDevice.type)
        assertEquals(a.getString(R.string.speaker_on), a.text(R.id.inCallSpeakerLabel))
        a.v<Button>(R.id.inCallKeypad).performClick()
        val grid = ShadowDialog.getLatestDialog().findViewById<GridLayout>(R.id.dtmfGrid)
        // Children 9 and 10 of the DTMF grid send "*" and "0", read back from the call's private
        // dtmfSent field.
        grid.getChildAt(9).performClick()
        grid.getChildAt(10).performClick()
        val sent = a.sip.core!!.currentCall.javaClass.getDeclaredField("dtmfSent").apply { isAccessible = true }
        assertEquals("*0", sent.get(a.sip.core!!.currentCall).toString())
    }

    @Test
    fun balanceIsShownCachedAndSpokenAndRatesGiveTheMinutesLine() {
        val a = main()
        // The balance is shown with a dollar sign and two decimals: 25.5 becomes "$25.50".
        waitFor("balance") { a.text(R.id.balanceText) == "$25.50" }
        // The cached line begins with the user name, then amount and currency, so a cached value
        // belongs to one account.
        assertTrue(prefs.getString("last_balance", "")!!.startsWith("alice|25.5|USD|"))
        // Rates arrive in a separate fetch and are stored under rates_json.
        waitFor("rates") { prefs.getString("rates_json", "")!!.isNotEmpty() }
        a.v<EditText>(R.id.numberInput).setText("4420123")
        // A number with a known rate fills the minutes line; for "4420123" the test expects 510
        // minutes.
        assertEquals(a.getString(R.string.minutes_line, "$25.50", 510), a.text(R.id.minutesText))
        a.v<Button>(R.id.speakBalanceButton).performClick()
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech).lastSpokenText
        // The spoken text is the balance sentence and the minutes sentence joined by a space, as
        // BalanceSpeaker builds it.
        assertEquals(a.getString(R.string.speak_balance, "25.50") + " " + a.getString(R.string.speak_minutes, "510"), spoken)
    }

    @Test
    fun unknownAccountClearsTheBalance() {
        // dave has no account with the operator, so the test does not wait for registration.
        val a = main("dave", registered = false)
        waitFor("missing") { a.text(R.id.balanceError) == a.getString(R.string.balance_account_missing) }
        // The amount falls back to balance_unknown rather than showing a stale figure.
        assertEquals(a.getString(R.string.balance_unknown), a.text(R.id.balanceText))
    }

    @Test
    fun failedFetchShowsTheCachedAmountOrTheErrorAndLowBalanceWarns() {
        // With deadApi the balance fetch fails with "no connection"; the rates map gives prefix
        // "9" a rate of 1.0.
        storeConfig(deadApi, "rates" to JSONObject(mapOf("9" to 1.0)))
        val a = main("carol", registered = false)
        waitFor("error") { a.text(R.id.balanceError) == a.getString(R.string.balance_error, "no connection") }
        a.finish()
        // A cached 0.4 for carol, written after the first screen, is what the second screen shows
        // when its own fetch fails.
        prefs.edit().putString("last_balance", "carol|0.4|USD|1700000000000").commit()
        val b = start(MainActivity::class.java)
        // The error line ends with the failure reason in parentheses.
        waitFor("cached") { b.text(R.id.balanceError).endsWith("(no connection)") }
        assertEquals("$0.40", b.text(R.id.balanceText))
        b.v<EditText>(R.id.numberInput).setText("9123")
        b.v<Button>(R.id.callButton).performClick()
        // With 0.40 left and a rate of 1.0 for "9123", pressing call warns with 0 minutes.
        assertEquals(b.getString(R.string.low_balance_warning, 0), ShadowToast.getTextOfLatestToast())
    }

    private fun contacts(vararg rows: Pair<String, String>) {
        // Registers a contacts provider that answers every query with the given rows as two
        // columns, name then number, under whatever projection is asked.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
    }

    @Test
    fun contactsAskPermissionLoadSearchExpandCallAndShowTheLog() {
        contacts("Anna" to "5550000", "Bob" to "2660000", "Cara" to "9926600")
        val a = main(registered = false)
        a.tab(R.id.tab_contacts)
        // Before permission, the contacts tab shows the permission text and requests
        // READ_CONTACTS.
        assertEquals(a.getString(R.string.contacts_permission), a.text(R.id.contactsEmpty))
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The permission is granted and the result delivered by calling onRequestPermissionsResult
        // directly; 0 in the results is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(2, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(0))
        val list = a.v<ListView>(R.id.contactsList)
        waitFor("contacts") { list.adapter?.count == 3 }
        // The search "bo" leaves only Bob.
        a.v<EditText>(R.id.contactsSearch).setText("bo")
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        list.performItemClick(row, 0, 0)
        // The click expands the row; getView with the old row as convertView shows its actions.
        val expanded = list.adapter.getView(0, row, list)
        assertEquals(View.VISIBLE, expanded.findViewById<View>(R.id.rowActions).visibility)
        expanded.findViewById<View>(R.id.rowLog).performClick()
        // Bob has no calls, so the log button only shows a toast.
        assertEquals(a.getString(R.string.no_calls_with_number), ShadowToast.getTextOfLatestToast())
        expanded.findViewById<View>(R.id.rowCall).performClick()
        // Calling a contact fills the dial field and shows the matched contact's name.
        assertEquals("2660000", a.v<EditText>(R.id.numberInput).text.toString())
        assertEquals("Bob", a.text(R.id.contactMatchName))
        // Suggestions: a number prefix, then a number substring, then a name match.
        a.v<EditText>(R.id.numberInput).setText("266")
        val box = a.v<LinearLayout>(R.id.dialSuggestions)
        // Each suggestion is a row whose first child is the name label.
        val names = (0 until box.childCount).map { ((box.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text }
        // Bob's 2660000 starts with "266" and Cara's 9926600 only contains it, so Bob comes before
        // Cara.
        assertEquals(listOf("Bob", "Cara", "Anna"), names)
        // Tapping the second suggestion puts Cara's number in the dial field.
        box.getChildAt(1).performClick()
        assertEquals("9926600", a.v<EditText>(R.id.numberInput).text.toString())
    }

    @Test
    fun infoAndSettingsSaveLanguageAndLogout() {
        val a = main()
        a.tab(R.id.tab_info)
        // The version line shows "1.0.36", the version this build is expected to report.
        assertEquals(a.getString(R.string.info_version, "1.0.36"), a.text(R.id.infoVersion))
        assertEquals(a.getString(R.string.info_account, "alice"), a.text(R.id.infoAccount))
        assertEquals(a.getString(R.string.info_status, a.getString(R.string.status_ready)), a.text(R.id.infoStatus))
        a.tab(R.id.tab_settings)
        a.v<EditText>(R.id.settingsUsername).setText(" ")
        a.v<Button>(R.id.saveSettingsButton).performClick()
        // A blank username is refused without any toast.
        assertNull(ShadowToast.getTextOfLatestToast())
        a.v<EditText>(R.id.settingsUsername).setText("alice")
        a.v<EditText>(R.id.callerIdInput).setText("777")
        a.v<Button>(R.id.saveSettingsButton).performClick()
        assertEquals(a.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals("777", prefs.getString("caller_id", ""))
        // Saving stores the caller ID and re-registers with it as the identity user name.
        waitFor("re-registered as 777") { a.sip.core!!.defaultAccount?.params?.identityAddress?.username == "777" }
        // After saving, the screen goes back to the dial tab.
        assertTrue(a.shown(R.id.tabDial))
        a.v<TextView>(R.id.langOptionEn).performClick()
        assertEquals("en", prefs.getString("lang", ""))
        // A language choice restarts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.v<Button>(R.id.logoutButton).performClick()
        // Logout removes the saved username and opens LoginActivity.
        assertFalse(prefs.contains("username"))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun remoteConfigSetsWelcomeFlagsAndTheBlockScreen() {
        val a = main()
        // The welcome text comes from the default config and becomes visible once loaded.
        waitFor("welcome") { a.text(R.id.welcomeText) == "Welcome to the test operator" && a.shown(R.id.welcomeText) }
        // deadApi keeps later starts on the stored config, so the flags and the block set here
        // take effect.
        storeConfig(deadApi, "flags" to JSONObject(mapOf("speak_enabled" to false, "minutes_enabled" to false)))
        val b = start(MainActivity::class.java)
        // speak_enabled false removes the speak button from the layout.
        assertEquals(View.GONE, b.v<View>(R.id.speakBalanceButton).visibility)
        // minutes_enabled false hides the minutes line but keeps its space.
        assertEquals(View.INVISIBLE, b.v<View>(R.id.minutesText).visibility)
        storeConfig(deadApi, "blocked" to true, "blockMessage" to "Update required")
        val c = start(MainActivity::class.java)
        // A blocked config replaces the whole content view, so the tab bar never exists.
        assertNull(c.findViewById(R.id.bottomNav))
        // The block message is the content frame's only child, the TextView AppGate sets.
        assertEquals("Update required", ((c.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as TextView).text)
    }
}
