/*
 * Checks that ErrorUtil turns each kind of failure into the message the app shows, using the app's
 * own string resources.
 */
package com.lorriro.tez.data

import com.lorriro.tez.R
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class ErrorUtilTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun message(throwable: Throwable) = ErrorUtil(throwable, context).error.message

    /**
     * Builds a Retrofit HTTP failure with the given status code and body text.
     */
    private fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody()))

    @Test
    fun mapsEachFailureToItsMessage() {
        // SocketTimeoutException is itself an IOException, so this line and the next show that a
        // timeout is told apart from a plain loss of connection.
        assertEquals(context.getString(R.string.unable_connect_to_server), message(SocketTimeoutException()))
        assertEquals(context.getString(R.string.no_internet), message(IOException()))
        assertEquals(context.getString(R.string.internal_server_error), message(http(500, "{}")))
        assertEquals(context.getString(R.string.unable_connect_to_server), message(http(404, "{}")))
        assertEquals(context.getString(R.string.unable_connect_to_server), message(http(408, "{}")))
        // A 400 answer shows the statusMessage from its JSON body word for word, not a fixed
        // string.
        assertEquals("Invalid OTP", message(http(400, "{\"statusMessage\":\"Invalid OTP\"}")))
        // Anything that is neither an I/O nor an HTTP failure falls back to the generic message.
        assertEquals(context.getString(R.string.something_went_wrong), message(IllegalStateException()))
    }
}
