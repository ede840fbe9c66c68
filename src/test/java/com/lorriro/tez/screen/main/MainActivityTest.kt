/*
 * Tests the main screen's start and sign-out against a StubServer after signing in through
 * ServerTest. Each test opens the screen and waits on the main looper for its background calls. It
 * then checks PrefHelper, the started activity, any dialog and the server's records.
 */
package com.lorriro.tez.screen.main

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.activity.general.SplashActivity
import com.lorriro.tez.util.ConfigConstants
import com.lorriro.tez.util.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

class MainActivityTest : ServerTest() {

    /**
     * Idles once after setup so work posted during creation runs before the test acts.
     */
    private fun mainScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun menuEntry(activity: MainActivity, title: Int) =
        rows(activity.findViewById(R.id.menuList)).first { it.findViewById<TextView>(R.id.title).text == activity.getString(title) }

    @Test
    fun signOutRevokesTheSessionAndReturnsToSignIn() {
        val token = signIn().accessToken
        val activity = mainScreen()
        menuEntry(activity, R.string.menu_sign_out).performClick()

        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(PrefHelper.hasToken(app))
        // The old token now gets 403 from the server, so sign-out revoked it rather than only
        // clearing it locally.
        val error = assertThrows(HttpException::class.java) { ApiServiceInterface.create(app).me(token).blockingFirst() }
        assertEquals(403, error.code())
    }

    @Test
    fun startRefreshesTheUserAndRegistersThePushToken() {
        signIn()
        checkInToday()
        // Sets the stored status to "false" after a real check-in, so reading "true" later proves
        // the screen fetched the user again.
        PrefHelper.setUser(app, PrefHelper.getUser(app)!!.copy(attendanceStatus = "false").toJsonString())
        mainScreen()

        // Waiting on the push-token flag lets the start requests finish before the checks.
        waitFor { PrefHelper.isTokenUpdated(app) }
        assertEquals("true", PrefHelper.getUser(app)!!.attendanceStatus)
        // The server keeps exactly one app_settings record for user 101, holding the device type
        // and token the screen registered.
        val device = server.records(101, "app_settings").single()
        assertEquals(2, device["device_type"].asInt)
        assertEquals(true, device["device_token"].asString.isNotEmpty())
    }

    @Test
    fun newerPublishedVersionOffersTheStorePage() {
        // Raises the published version code in the server's seed before sign-in, so the settings
        // the screen reads offer an update.
        server.seed["app_settings"].asJsonObject.addProperty("app_version_code", 66)
        signIn()
        val activity = mainScreen()

        waitFor { latestDialogText() == activity.getString(R.string.info_update_available) }
        // The positive button opens the store page through an ACTION_VIEW intent.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(ConfigConstants.PLAY_STORE_URL, store.dataString)
    }

    @Test
    fun currentVersionIsNotOfferedAnUpdate() {
        signIn()
        val activity = mainScreen()
        // Waiting until the push token is registered gives the start work time to show any update
        // dialog before asserting that none appeared.
        waitFor { PrefHelper.isTokenUpdated(app) }
        assertNull(latestDialogText())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun forbiddenAnswerEndsTheSessionAndRestartsSignIn() {
        val token = signIn().accessToken
        // Revokes the session before the screen opens, so the screen's first call is refused.
        ApiServiceInterface.create(app).revokeToken(token).blockingFirst()
        mainScreen()

        // Here the sign-in screen is started from the application context, so it is looked up on
        // the application's shadow rather than the activity's.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(PrefHelper.hasToken(app))
    }
}
