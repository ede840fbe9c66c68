/*
 * Tests check-in and check-out on MarkAttendanceActivity against the test server. Location
 * permission is granted before every test, but the GPS fix is set only by tests that call
 * placeDevice, so noKnownLocationShowsWhyAndMarksNothing runs with no last known fix. A successful
 * mark passes a confirm dialog and then starts MainActivity. After that, the attendance record for
 * user 101 is read back.
 */
package com.lorriro.tez.screen.ui.general

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.lorriro.tez.R
import com.lorriro.tez.ServerTest
import com.lorriro.tez.screen.activity.general.MarkAttendanceActivity
import com.lorriro.tez.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MarkAttendanceTest : ServerTest() {

    @Before
    fun allowLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Each test that needs the fix calls this before building the screen. The fix is at 12.9716,
     * 77.5946 and is stamped with the current time.
     */
    private fun placeDevice() = shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9716
            longitude = 77.5946
            time = System.currentTimeMillis()
        })

    private fun attendanceScreen() =
        Robolectric.buildActivity(MarkAttendanceActivity::class.java).setup().get().also { idle() }

    /** Presses the button, confirms the dialog and waits for the main screen. */
    private fun confirmAndReachMain(activity: MarkAttendanceActivity, button: Int) {
        activity.findViewById<View>(button).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // peekNextStartedActivity leaves the intent queued, so the following nextStartedActivity
        // reads the same started MainActivity.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun checkInAtTheCurrentPlace() {
        signIn()
        placeDevice()
        confirmAndReachMain(attendanceScreen(), R.id.iconMark)

        val day = server.records(101, "attendance").single()
        assertEquals(12.9716, day["latitude"].asDouble, 1e-6)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Checked in at"))
    }

    @Test
    fun checkOutAtTheCurrentPlace() {
        signIn()
        // Today's check-in is in place before the screen is built, so the check-out button must be
        // visible.
        checkInToday()
        placeDevice()
        val activity = attendanceScreen()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actionCheckOut).visibility)
        confirmAndReachMain(activity, R.id.actionCheckOut)

        val day = server.records(101, "attendance").single()
        assertEquals(77.5946, day["check_out_longitude"].asDouble, 1e-6)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Checked out at"))
    }

    @Test
    fun secondCheckOutIsStoppedOnTheDevice() {
        signIn()
        // Today already has a check-out. A second tap shows the duplicate toast and opens no
        // dialog.
        checkInToday(checkOut = true)
        val activity = attendanceScreen()
        activity.findViewById<View>(R.id.actionCheckOut).performClick()
        idle()

        assertEquals(activity.getString(R.string.info_duplicate_checkout), ShadowToast.getTextOfLatestToast())
        assertNull(latestDialogText())
    }

    @Test
    fun noKnownLocationShowsWhyAndMarksNothing() {
        signIn()
        val activity = attendanceScreen()
        activity.findViewById<View>(R.id.iconMark).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)

        // With no last known fix, the dialog names the missing location and no attendance record
        // is stored.
        waitFor { latestDialogText() != null }
        assertTrue(latestDialogText()!!.contains("no location"))
        assertTrue(server.records(101, "attendance").isEmpty())
    }
}
