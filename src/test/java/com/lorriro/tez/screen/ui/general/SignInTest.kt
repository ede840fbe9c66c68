/*
 * Checks the sign-in screen that the splash activity shows, and where each kind of number leads. A
 * valid number gets an OTP from the server and opens the OTP screen with the number as an extra. A
 * nine-digit number is refused on the form without any request. A stored session skips straight to
 * the main screen, and an unregistered number shows the server's message in a dialog.
 */
package com.lorriro.tez.screen.ui.general

import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.OtpActivity
import com.lorriro.tez.screen.activity.general.SplashActivity
import com.lorriro.tez.screen.main.MainActivity
import kotlinx.android.synthetic.main.sign_in_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInTest : ServerTest() {

    /**
     * A new activity is built and set up on every call, so each test starts from the splash's own
     * routing during create, start and resume.
     */
    private fun signInScreen() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun mobileNumberGetsAnOtpAndOpensTheOtpScreen() {
        val activity = signInScreen()
        activity.mobileNo.setText(FFA)
        activity.actionSubmit.performClick()

        // Peeking leaves the intent queued; the nextStartedActivity read below then takes it off
        // the queue.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OtpActivity::class.java.name, next.component!!.className)
        assertEquals(FFA, next.getStringExtra("intent_extra_key_1"))
        // single() fails unless exactly one message went out.
        assertTrue(server.outbox.single().text.endsWith(otp(FFA)))
    }

    @Test
    fun mobileNumberShorterThanTenDigitsIsRefusedWithoutARequest() {
        val activity = signInScreen()
        activity.mobileNo.setText("980000000")
        activity.actionSubmit.performClick()
        // Nothing should arrive here, so there is no change to wait for; the test only idles
        // before checking that nothing happened.
        idle()

        assertEquals(activity.getString(R.string.error_invalid_mobile), activity.mobileNoWrapper.error)
        assertTrue(server.outbox.isEmpty())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun storedSessionGoesStraightToTheMainScreen() {
        // The session is stored before the activity is built, so the splash finds it during setup.
        signIn()
        val activity = signInScreen()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownNumberShowsTheServersMessage() {
        val activity = signInScreen()
        activity.mobileNo.setText("9123456789")
        activity.actionSubmit.performClick()

        waitFor { latestDialogText() != null }
        assertEquals("The number 9123456789 is not registered", latestDialogText())
    }
}
