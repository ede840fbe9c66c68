/*
 * Turns a failure from a network call into a user-facing Error message, using string resources
 * from the given Context, and offers checks for HTTP 403, HTTP 400 and a missing error body.
 */
package com.lorriro.tez.data

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.lorriro.tez.R
import com.lorriro.tez.data.response.Error

import java.io.IOException
import java.net.SocketTimeoutException

import retrofit2.HttpException

class ErrorUtil(private val throwable: Throwable?, private val mContext: Context) : Throwable(throwable) {

    fun isAuthFailure(): Boolean {
        return throwable is HttpException && throwable.code() == 403
    }

    /**
     * Returns true only for an HTTP failure whose response has no error body; any other throwable
     * gives false.
     */
    fun isResponseNull(): Boolean {
        if (throwable is HttpException) {
            val responseBody = throwable.response()!!
            if (responseBody.errorBody() == null) {
                return true
            }
        }
        return false
    }

    fun isHttpBadRequest():Boolean{
        return throwable is HttpException && throwable.code() == 400
    }

    /**
     * The mapped Error, read as a property as most callers do.
     */
    val error: Error
        /**
         * The JVM name is changed because this getter would otherwise clash with the getError()
         * method's signature.
         */
        @JvmName("errorValue") get() = getError()

    @Throws(IOException::class)
    fun getError(): Error {
        var error = Error(mContext.getString(R.string.something_went_wrong))

        // Timeouts are checked first because SocketTimeoutException is itself an IOException and
        // would otherwise get the no-internet message.
        if (throwable is SocketTimeoutException) {
            error = Error(mContext.getString(R.string.unable_connect_to_server))
        } else if (throwable is IOException) { // handle by network error
            error = Error(mContext.getString(R.string.no_internet))
        } else if (throwable is HttpException) {

            Log.e("ErrorUtil", throwable.message + throwable.code())
            when (throwable.code()) {
                500 -> error = Error(mContext.getString(R.string.internal_server_error))
                408, 404 -> error = Error(mContext.getString(R.string.unable_connect_to_server))
                else -> if (throwable.response() != null && throwable.response()?.errorBody() != null) {
                    error = parseResponse(throwable.response()!!.errorBody()!!.string())
                } else {
                    error = Error(mContext.getString(R.string.something_went_wrong))
                }
            }
        }
        return error
    }

    companion object {

        fun parseResponse(string: String): Error {
            return Gson().fromJson(string, Error::class.java)
        }
    }
}
