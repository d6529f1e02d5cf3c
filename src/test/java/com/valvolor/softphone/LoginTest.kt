/*
 * Drives LoginActivity against the local operator server. It covers sign-in with good and bad
 * passwords, falling back when the first host is unreachable, and the network error once every
 * route or the watchdog fails. It also covers the password eye, the language switch and the
 * onboarding dialog. Each test starts screens through Harness and waits on the main looper for
 * outcomes. deadApi points the config API at port 1 on localhost, so fetches there fail and the
 * stored config stays in effect.
 */
package com.valvolor.softphone

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import app.network.Diagnostics
import app.network.OnboardingGate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : Harness() {
    private val deadApi = "apiBase" to "https://localhost:1"

    /**
     * Fills both fields on a fresh screen and presses sign-in, returning at once; callers wait for
     * the outcome themselves.
     */
    private fun submit(user: String, pass: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.v<EditText>(R.id.usernameInput).setText(user)
        login.v<EditText>(R.id.passwordInput).setText(pass)
        login.v<Button>(R.id.loginButton).performClick()
        return login
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so the same intent can be read several
     * times in one test.
     */
    private fun opened(login: LoginActivity): Intent? = shadowOf(login).peekNextStartedActivity()

    @Test
    fun signInStoresCredentialsAndOpensSettingsThenDial() {
        val login = submit("alice", "alice-pass")
        waitFor("main screen") { opened(login) != null }
        assertEquals(MainActivity::class.java.name, opened(login)!!.component!!.className)
        // A first sign-in opens the settings tab rather than the dial tab.
        assertEquals(R.id.tab_settings, opened(login)!!.getIntExtra("extra_open_tab", 0))
        assertTrue(login.isFinishing)
        assertEquals("alice", prefs.getString("username", ""))
        // The stored password is not the plain text: it carries a "v1:" prefix.
        assertTrue(prefs.getString("password", "")!!.startsWith("v1:"))
        // Stored credentials skip the login screen, onto the dial tab once setup is done.
        prefs.edit().putBoolean("setup_done", true).commit()
        // A new screen with saved credentials forwards at once and never sets up the sign-in
        // layout, so loginButton is absent.
        val again = start(LoginActivity::class.java)
        assertEquals(R.id.tab_dial, opened(again)!!.getIntExtra("extra_open_tab", 0))
        assertNull(again.findViewById(R.id.loginButton))
    }

    @Test
    fun wrongPasswordIsRefusedAndEmptyFieldsDoNothing() {
        val login = submit("alice", "nope")
        val status = login.v<TextView>(R.id.loginStatus)
        // The refusal leaves the button usable, stores no password and opens no other screen.
        waitFor("refusal") { status.text == login.getString(R.string.wrong_credentials) }
        assertTrue(login.v<Button>(R.id.loginButton).isEnabled)
        assertEquals("", prefs.getString("password", ""))
        assertNull(opened(login))

        // An empty password makes the press do nothing: the button stays enabled and the status
        // stays blank.
        val empty = submit("alice", "")
        assertTrue(empty.v<Button>(R.id.loginButton).isEnabled)
        assertEquals("", empty.v<TextView>(R.id.loginStatus).text.toString())
    }

    @Test
    fun unreachableFirstRouteFallsBackToTheNextOne() {
        // The API is dead and the first host cannot be reached, yet sign-in still reaches the main
        // screen, so a later route in the list succeeded.
        storeConfig(deadApi, "serverHost" to "unreachable.test")
        val login = submit("bob", "bob-pass")
        waitFor("main screen") { opened(login) != null }
        assertEquals("bob", prefs.getString("username", ""))
    }

    @Test
    fun everyRouteFailingOrTheWatchdogRunningOutGivesTheNetworkError() {
        // A blank fallbackHost gives no fallback, so the only routes are the unreachable host's
        // transports and all of them fail.
        storeConfig(deadApi, "serverHost" to "unreachable.test", "fallbackHost" to "")
        val login = submit("alice", "alice-pass")
        waitFor("network error") {
            login.v<TextView>(R.id.loginStatus).text == login.getString(R.string.login_network_error)
        }
        // Attempts that never call back: each timeout retries, the last gives the network error,
        // and the next press gets all its retries again.
        repeat(2) {
            login.v<Button>(R.id.loginButton).performClick()
            // With the screen detached right after the press, no registration result reaches it;
            // only the watchdog timeouts move the status.
            SipManager.getInstance(app).removeListener(login)
            // Runs maxAttempts + 1 timeouts; with a maxAttempts of 3, for example, timeouts 0 to 2
            // leave the working text and timeout 3 shows the network error.
            for (timeout in 0..Diagnostics.maxAttempts) {
                // idleFor advances the looper clock 30 seconds and runs every task due in that
                // span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
                val expected = if (timeout < Diagnostics.maxAttempts) R.string.login_working else R.string.login_network_error
                assertEquals(login.getString(expected), login.v<TextView>(R.id.loginStatus).text)
            }
        }
    }

    @Test
    fun passwordEyeTogglesVisibilityIconAndLabel() {
        val login = start(LoginActivity::class.java)
        val eye = login.v<ImageButton>(R.id.passwordToggle)
        val password = login.v<EditText>(R.id.passwordInput)
        eye.performClick()
        // Only the variation bits are compared; the class bits of inputType are masked out.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        // createdFromResId tells which drawable the eye now shows.
        assertEquals(R.drawable.ic_eye_off, shadowOf(eye.drawable).createdFromResId)
        assertEquals(login.getString(R.string.hide_password), eye.contentDescription)
        eye.performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType and InputType.TYPE_MASK_VARIATION)
        assertEquals(R.drawable.ic_eye, shadowOf(eye.drawable).createdFromResId)
    }

    @Test
    fun languageOptionRestartsTheScreenInThatLanguage() {
        val login = start(LoginActivity::class.java)
        // With no saved language the screen comes up in Arabic, the default.
        assertEquals("دخول", login.v<Button>(R.id.loginButton).text)
        login.v<TextView>(R.id.langOptionEn).performClick()
        assertEquals("en", prefs.getString("lang", ""))
        // Choosing a language saves it and restarts this screen: a new LoginActivity is started
        // and this one finishes.
        assertEquals(LoginActivity::class.java.name, opened(login)!!.component!!.className)
        assertTrue(login.isFinishing)
        // A newly started screen reads the saved "en" and shows English text.
        assertEquals("Sign in", start(LoginActivity::class.java).v<Button>(R.id.loginButton).text)
    }

    @Test
    fun onboardingShowsFirstAndRecordsTheConfirmation() {
        // deadApi keeps a config fetch from replacing the stored onboarding text.
        storeConfig(deadApi, "onboardingText" to "Read me first")
        val login = start(LoginActivity::class.java)
        // The dialog is already up after setup, before any sign-in.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Read me first", shadowOf(dialog).message.toString())
        // Confirming records onboarding_done and recreates the screen; idle runs what the click
        // posted.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs.getBoolean("onboarding_done", false))
        // Once the flag is set, isNeeded is false even though the config still carries the text.
        assertFalse(OnboardingGate.isNeeded(login))
    }
}
