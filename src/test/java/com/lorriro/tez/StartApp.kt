/*
 * Runs the launcher screen under Robolectric, with native graphics, against a StubServer. It can
 * submit a phone number taken from the tez.mobile system property and follow to the screen that
 * opens next. It then prints the visible texts and the server's outbox and saves a 480 by 800 PNG
 * of the screen. The server is stopped in finally, even when a step throws.
 */
package com.lorriro.tez

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.lorriro.tez.screen.activity.general.SplashActivity
import com.lorriro.tez.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine: its launcher, SplashActivity, under Robolectric against the
 * stand-in server. It prints what the screen shows and the server's outbox and saves the screen to
 * target/start.png. With -Dtez.mobile=<number> it also asks for an OTP, as a user does.
 *
 *     mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtez.mobile=9800000001]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Walks the view tree depth first in child order. Hidden views add nothing, and a text view
     * with blank text gives its hint instead.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = StubServer.start()
        try {
            // A var, since a submitted number replaces it with the screen started next.
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            System.getProperty("tez.mobile")?.let { mobile ->
                activity.findViewById<TextView>(R.id.mobileNo).text = mobile
                activity.findViewById<View>(R.id.actionSubmit).performClick()
                val end = System.currentTimeMillis() + 10_000
                // Polls for up to 10 s of wall-clock time, running the main looper between checks,
                // until the screen starts another activity.
                while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(20)
                }
                // The intent's component names the class to build, and the intent itself is passed
                // so the new screen gets its extras. If nothing was started, the first screen
                // stays.
                shadowOf(activity).nextStartedActivity?.let {
                    @Suppress("UNCHECKED_CAST")
                    val next = Class.forName(it.component!!.className) as Class<Activity>
                    activity = Robolectric.buildActivity(next, it).setup().get()
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.window.decorView
            // An exact 480 by 800 measure and layout, matching the bitmap, so the drawing fills
            // the image.
            screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
            screen.layout(0, 0, 480, 800)
            println("Screen (${activity.javaClass.simpleName}): " + texts(screen).joinToString(" | "))
            println("Outbox: " + server.outbox.joinToString { "${it.phone}: ${it.text}" }.ifEmpty { "empty" })
            val shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(shot))
            // The path is relative to the working directory, and its target folder must exist for
            // the write to succeed.
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        } finally {
            server.stop()
        }
    }
}
