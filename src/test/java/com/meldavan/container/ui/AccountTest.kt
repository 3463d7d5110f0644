/*
 * Drives the account calls through the bridge and checks what the server received and the event
 * the page got back. The cases are registration and login, each succeeding and failing, and a
 * captcha whose cookie must reappear on the next login.
 */
package com.meldavan.container.ui

import com.meldavan.container.AppTest
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {

    /**
     * Waits until the named event is the latest one, then returns its data map; if a later event
     * overwrote it first, the wait would time out.
     */
    private fun result(event: String): Map<*, *> {
        waitFor { lastEvent()["event"] == event }
        return lastEvent()["data"] as Map<*, *>
    }

    @Test
    fun registerSuccessGivesPageTokens() {
        routes["/app-api/v/user/reg"] = {
            MockResponse().addHeader("Set-Cookie", "token=t1; Path=/").addHeader("tokenChat", "c1").setBody("{}")
        }
        startResolved()
        bridge.userRegister("""{"username":"u1","password":"p1"}""")
        val data = result("user-register-result")
        // The token is expected from the token cookie with its attributes stripped and tokenChat
        // from the plain header, since the body is an empty object.
        assertEquals(mapOf("status" to "success", "message" to "", "token" to "t1", "tokenChat" to "c1"), data)
        // The page's JSON must reach the server byte for byte.
        assertEquals("""{"username":"u1","password":"p1"}""", server.takeRequestTo("/app-api/v/user/reg").body.readUtf8())
    }

    @Test
    fun loginSuccessGivesPageResponse() {
        routes["/app-api/v/user/login"] = { json(mapOf("token" to "t2")) }
        startResolved()
        bridge.userLogin("""{"username":"u1","password":"p1"}""")
        val data = result("user-login-result")
        assertEquals("success", data["status"])
        // response carries the parsed reply body itself.
        assertEquals(mapOf("token" to "t2"), data["response"])
    }

    @Test
    fun refusedRegisterAndLoginGivePageTheMessage() {
        // One prefix route covers both /reg and /login, so each gets 400 with the same message
        // body.
        routes["/app-api/v/user/"] = { MockResponse().setResponseCode(400).setBody("""{"message":"密码错误"}""") }
        startResolved()
        bridge.userRegister("{}")
        assertEquals(mapOf("status" to "failed", "message" to "密码错误", "token" to "", "tokenChat" to ""),
            result("user-register-result"))
        bridge.userLogin("{}")
        val data = result("user-login-result")
        assertEquals("failed", data["status"])
        assertEquals("密码错误", data["message"])
    }

    @Test
    fun captchaImageGoesToPageAndItsCookieToLogin() {
        routes["/app-api/v/vCode"] = {
            MockResponse().addHeader("Content-Type", "image/png").addHeader("Set-Cookie", "sid=s1; Path=/").setBody("png")
        }
        routes["/app-api/v/user/login"] = { json(emptyMap<String, String>()) }
        startResolved()
        bridge.requireNewCaptcha()
        val data = result("show-image-captcha")
        // The expected data URL is the three-byte body "png" base64-encoded behind the header's
        // image/png type.
        assertEquals("data:image/png;base64,cG5n", data["image"])
        // The captcha request carries m=reg and a _t parameter whose value the test does not pin.
        assertTrue(server.takeRequestTo("/app-api/v/vCode").path!!.startsWith("/app-api/v/vCode?m=reg&_t="))
        bridge.userLogin("{}")
        result("user-login-result")
        // Only the name=value part of each Set-Cookie survives: "sid=s1; Path=/" becomes "sid=s1".
        assertEquals("sid=s1", server.takeRequestTo("/app-api/v/user/login").getHeader("Cookie"))
    }

    /**
     * Takes recorded requests in arrival order, discarding non-matching ones such as domain
     * probes. Once taken, a request is gone for later calls. A 5-second gap with no request ends
     * the sequence, and first then throws NoSuchElementException.
     */
    private fun okhttp3.mockwebserver.MockWebServer.takeRequestTo(path: String) =
        generateSequence { takeRequest(5, java.util.concurrent.TimeUnit.SECONDS) }.first { it.path!!.startsWith(path) }
}
