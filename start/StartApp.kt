/*
 * The start: Robolectric plays Android's part. It creates the Application named in the manifest
 * (App, whose integrity check fails here as on any unsigned install), brings up the stand-ins of
 * stubs/, stores the operator config that points the app at this machine, then launches the
 * manifest's MAIN/LAUNCHER activity, prints what it shows and writes target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.keystore.FakeAndroidKeyStore
import stubs.operator.OperatorServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The main looper runs what App posted, but its clock is never moved on to the posted kill.
        shadowOf(Looper.getMainLooper()).idle()
        println("App: ${app.javaClass.name}; toast: ${ShadowToast.getTextOfLatestToast()}")
        FakeAndroidKeyStore.install()
        val operator = OperatorServer.start()
        app.getSharedPreferences("valvolor_phone", Context.MODE_PRIVATE).edit()
            .putString("operator_config", OperatorServer.configJson(operator.baseUrl())).commit()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: ${type.name}")
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        operator.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text.toString().replace('\n', ' ')}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
