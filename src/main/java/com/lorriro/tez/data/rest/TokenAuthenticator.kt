/*
 * OkHttp calls this authenticator after a 401. It refreshes the session token kept through
 * PrefHelper with a synchronous call on that same thread.
 */
package com.lorriro.tez.data.rest

import android.content.Context
import com.lorriro.tez.util.PrefHelper
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 by exchanging the stored refresh token for a new session token, storing it and
 * retrying the request once with it. Gives up (null) when the request carried no session token,
 * when the retry with a fresh token failed too, or when the refresh is refused.
 */
class TokenAuthenticator(private val context: Context) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // A priorResponse means this request was already a retry, so a second 401 stops here
        // instead of looping.
        if (response.request.header("Session-Token") == null || response.priorResponse != null) return null
        val refreshToken = PrefHelper.getToken(context)?.refreshToken ?: return null
        val params = mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        val refreshed = try {
            ApiServiceInterface.create(context).refreshToken(params).execute()
        } catch (e: Exception) {
            return null
        }
        val token = refreshed.body()
        if (!refreshed.isSuccessful || token == null) return null
        // The token is stored before the retry, so it is kept even if the retried request fails.
        PrefHelper.setToken(context, token.toJsonString())
        return response.request.newBuilder().header("Session-Token", token.accessToken).build()
    }
}
