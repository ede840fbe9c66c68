/*
 * Checks what the API client does when the server reports an expired session. A working refresh
 * token gets new tokens, which are stored and the call retried. A refresh the server refuses
 * leaves the caller with the 401.
 */
package com.lorriro.tez.data.rest

import com.lorriro.tez.ServerTest
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.util.PrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import retrofit2.HttpException

class TokenAuthenticatorTest : ServerTest() {

    @Test
    fun staleSessionIsRefreshedStoredAndRetried() {
        val token = signIn()
        server.expireSession(token.accessToken)

        // Sent with the expired token; the successful answer and the changed stored token show
        // that a refresh took place.
        val me = ApiServiceInterface.create(app).me(token.accessToken).blockingFirst()

        assertEquals(101, me.user!!.id)
        assertNotEquals(token.accessToken, PrefHelper.getToken(app)!!.accessToken)
    }

    @Test
    fun refusedRefreshGivesUpWithTheUnauthorizedAnswer() {
        val token = signIn()
        server.expireSession(token.accessToken)
        // Keeps the expired access token but stores a refresh token the server does not know.
        PrefHelper.setToken(app, Token(token.accessToken, "unknown-refresh-token").toJsonString())

        val error = assertThrows(HttpException::class.java) {
            ApiServiceInterface.create(app).me(token.accessToken).blockingFirst()
        }
        assertEquals(401, error.code())
    }
}
