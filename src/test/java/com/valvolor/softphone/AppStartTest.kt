package com.valvolor.softphone

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** App from the manifest: no install signature matches here, so the check fails. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun integrityCheckFailsAndNoSipManagerIsMade() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(App::class.java, app.javaClass)
        // Runs the posted toast; the clock never reaches the posted kill.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.integrity_failed), ShadowToast.getTextOfLatestToast())
        // A SipManager left by an earlier test in this JVM holds that test's Application, not this one.
        val sip = SipManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val context = SipManager::class.java.getDeclaredField("context").apply { isAccessible = true }
        assertNotSame(app, sip?.let { context.get(it) })
    }
}
