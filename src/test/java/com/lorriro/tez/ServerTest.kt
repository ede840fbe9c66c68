package com.lorriro.tez

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.stub.StubServer
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.Calendar

/**
 * Base of the tests that run against the stand-in server: a fresh server for each test, with the
 * app pointed at it, and helpers to sign in and to wait for answers on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    protected lateinit var server: StubServer
    protected lateinit var app: Application

    @Before
    fun startServer() {
        app = RuntimeEnvironment.getApplication()
        // The view models' factory keeps the first application it is given, as a process has
        // only one; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        server = StubServer.start()
    }

    @After
    fun stopServer() = server.stop()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper, where network answers arrive, until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Holds the requests that [steps] send, as a slow network does, then answers them in turn. */
    protected fun onSlowNetwork(steps: () -> Unit) {
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try { steps() } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        io.triggerActions()
        idle()
    }

    /** Types each of [texts] into the screen's search field, pausing past its 500 ms wait. */
    protected fun search(screen: View, vararg texts: String) = texts.forEach {
        screen.findViewById<TextView>(R.id.searchField).text = it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** The message of the alert on screen, if any. */
    protected fun latestDialogText(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.ifEmpty { null }

    /** Presses a button of the alert on screen. */
    protected fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    protected fun otp(phone: String) = server.outbox.last { it.phone == phone }.text.takeLast(4)

    /** Signs in with the OTP from the outbox and keeps token, user and settings as the OTP screen does. */
    protected fun signIn(phone: String = FFA): Token {
        val api = ApiServiceInterface.create(app)
        api.requestOtp(phone).blockingFirst()
        val body = JsonObject().apply { addProperty("phone", phone); addProperty("otp", otp(phone)) }
        val token = api.generateToken(body).blockingFirst()
        PrefHelper.setToken(app, token.toJsonString())
        refreshUser()
        return token
    }

    /** Stores the user as the server now sees it, as the main screen's me() does. */
    protected fun refreshUser() {
        val me = ApiServiceInterface.create(app).me(PrefHelper.getToken(app)!!.accessToken).blockingFirst()
        PrefHelper.setUser(app, me.user!!.toJsonString())
        PrefHelper.setAppSettings(app, me.appSettings!!.toJsonString())
    }

    /** Checks the signed-in user in (and out) through the API, as the attendance screen does. */
    protected fun checkInToday(checkOut: Boolean = false) {
        val api = ApiServiceInterface.create(app)
        val token = PrefHelper.getToken(app)!!.accessToken
        val place = JsonObject().apply {
            addProperty("user_id", PrefHelper.getUser(app)!!.id)
            addProperty("latitude", 12.97)
            addProperty("longitude", 77.59)
            addProperty("placeName", "MG Road")
        }
        api.markAttendance(token, place.deepCopy().apply {
            addProperty("date", DateUtil.formatDate(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss"))
            addProperty("location", "MG Road, Bengaluru")
        }).blockingFirst()
        if (checkOut) api.attendanceCheckOut(token, place).blockingFirst()
        refreshUser()
    }

    companion object {
        const val FFA = "9800000001"
    }

    /** Opens the home shell and picks the menu entry titled [title]. */
    protected fun openFromMenu(title: Int): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { pickMenu(it, title) }

    protected fun pickMenu(activity: MainActivity, title: Int) {
        rows(activity.findViewById(R.id.menuList)).first { it.findViewById<TextView>(R.id.title).text == activity.getString(title) }.performClick()
        idle()
    }

    /** The rows a list shows once laid out. */
    protected fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Taps a row of the list dialog on screen. */
    protected fun pickDialogItem(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
        idle()
    }

    /** Answers the picker that the screen opened last with a file of [size] bytes. */
    protected fun pickFile(activity: Activity, size: Long) {
        val file = File(app.cacheDir, "picked${System.nanoTime()}.jpg").apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Waits until the screen's look-up notifier hides, 800 ms after the answer came. */
    protected fun waitForLookUp(activity: Activity) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.layoutLookupNotifier).visibility == View.GONE
    }
}
