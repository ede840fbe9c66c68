/*
 * Exercises OTP sign-in against the test server: entering a resent code, having a code read from
 * an SMS filled in and submitted, routing a user already checked in today to the main screen, and
 * rejecting codes of the wrong length or value. Each test first asks the API to send an OTP, so
 * the server's outbox holds a message before the screen opens.
 */
package com.lorriro.tez.screen.ui.general

import android.content.Intent
import androidx.core.os.bundleOf
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.lorriro.tez.ServerTest
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.activity.general.MarkAttendanceActivity
import com.lorriro.tez.screen.activity.general.OtpActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.util.PrefHelper
import kotlinx.android.synthetic.main.otp_fragment.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OtpTest : ServerTest() {

    private fun otpScreen(): OtpActivity {
        ApiServiceInterface.create(app).requestOtp(FFA).blockingFirst()
        val intent = Intent(app, OtpActivity::class.java).putExtra("intent_extra_key_1", FFA)
        // idle() runs the work queued while the screen starts, before a test touches it.
        return Robolectric.buildActivity(OtpActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun nextScreen(activity: OtpActivity): String {
        // Peeks first so that waiting does not consume the intent, then takes the intent and
        // returns the class it starts.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun resentOtpSignsInAndOpensAttendanceMarking() {
        val activity = otpScreen()
        activity.resendOtp.performClick()
        // The request in otpScreen already made one message, so the resend has happened once a
        // second message is in the outbox.
        waitFor { server.outbox.size == 2 }
        activity.otpSecure.setText(otp(FFA))
        activity.actionSubmit.performClick()

        assertEquals(MarkAttendanceActivity::class.java.name, nextScreen(activity))
        assertEquals(101, PrefHelper.getUser(app)!!.id)
        // A user not yet checked in today is stored with attendance status "false" and sent to
        // attendance marking.
        assertEquals("false", PrefHelper.getUser(app)!!.attendanceStatus)
    }

    @Test
    fun otpReadFromTheSmsIsFilledInAndSubmitted() {
        val activity = otpScreen()
        val sms = bundleOf(
            SmsRetriever.EXTRA_STATUS to Status(CommonStatusCodes.SUCCESS),
            SmsRetriever.EXTRA_SMS_MESSAGE to server.outbox.last().text
        )
        // Broadcasts a successful retrieval in the SMS Retriever API's form, carrying the text of
        // the last message sent; the screen fills the field from it and submits without a tap.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(sms))

        assertEquals(MarkAttendanceActivity::class.java.name, nextScreen(activity))
        assertEquals(otp(FFA), activity.otpSecure.text.toString())
    }

    @Test
    fun checkedInUserGoesToTheMainScreen() {
        signIn()
        checkInToday()
        val activity = otpScreen()
        activity.otpSecure.setText(otp(FFA))
        activity.actionSubmit.performClick()

        assertEquals(MainActivity::class.java.name, nextScreen(activity))
    }

    @Test
    fun otpOfOtherThanFourDigitsIsNotSentAndAWrongOneIsRefused() {
        val activity = otpScreen()
        activity.otpSecure.setText("123")
        activity.actionSubmit.performClick()
        idle()
        // A three-digit code never leads to a stored token.
        assertFalse(PrefHelper.hasToken(app))

        // Picks a four-digit code that is certain to differ from the real one.
        activity.otpSecure.setText(if (otp(FFA) == "0000") "1111" else "0000")
        activity.actionSubmit.performClick()
        waitFor { latestDialogText() != null }
        assertEquals("Invalid OTP", latestDialogText())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
