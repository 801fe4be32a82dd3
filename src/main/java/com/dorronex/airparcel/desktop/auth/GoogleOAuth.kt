/*
 * Runs Google sign-in for a desktop app and returns GoogleTokens. signInInteractive makes a PKCE
 * verifier with its SHA-256 challenge and a random state, and opens a listener on a free loopback
 * port. It sends the browser to the consent page with that port as the redirect, and awaitCode
 * reads redirects until one carries the code. tokenRequest then trades the code and verifier for
 * tokens, and refresh reuses tokenRequest with a refresh token. Socket and network work runs on
 * the IO dispatcher. A failed HTTP reply, an error redirect or a five-minute wait with no redirect
 * throws.
 */
package com.dorronex.airparcel.desktop.auth

import com.dorronex.airparcel.desktop.core.apiUrl
import java.awt.Desktop
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Google's OAuth flow for installed apps: PKCE, the consent page in the browser and a loopback
 * listener on 127.0.0.1 that receives the redirect with the authorization code.
 */
internal class GoogleOAuth {
    private val http = OkHttpClient()
    private val random = SecureRandom()

    suspend fun signInInteractive(): GoogleTokens = withContext(Dispatchers.IO) {
        // The verifier and state are each 32 random bytes in unpadded base64url, which is 43
        // characters.
        val verifier = randomToken()
        // The challenge is base64url(SHA-256(verifier)), matching S256. Only the verifier, sent
        // later in tokenRequest, ties the code exchange to this flow.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val state = randomToken()
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            // An abandoned sign-in ends with an error instead of waiting forever.
            server.soTimeout = 5 * 60_000
            // The same redirect string must appear in the consent URL and in the code exchange, so
            // it is built once here.
            val redirectUri = "http://127.0.0.1:${server.localPort}"
            val consentUrl = AUTH_URL.toHttpUrl().newBuilder()
                .addQueryParameter("client_id", CLIENT_ID)
                .addQueryParameter("redirect_uri", redirectUri)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", SCOPES)
                .addQueryParameter("code_challenge", challenge)
                .addQueryParameter("code_challenge_method", "S256")
                .addQueryParameter("state", state)
                .build().toString()
            // Printed as well, for when no browser opens.
            println("Open this URL to sign in: $consentUrl")
            // runCatching swallows a missing Desktop or a browse failure, so the flow still waits
            // for the redirect.
            runCatching { Desktop.getDesktop().browse(URI(consentUrl)) }
            // Blocks until a matching redirect arrives. If soTimeout passes first, accept throws
            // SocketTimeoutException.
            val code = awaitCode(server, state)
            tokenRequest(
                "code" to code,
                "code_verifier" to verifier,
                "redirect_uri" to redirectUri,
                "grant_type" to "authorization_code",
            )
        }
    }

    suspend fun refresh(refreshToken: String): GoogleTokens = withContext(Dispatchers.IO) {
        tokenRequest("refresh_token" to refreshToken, "grant_type" to "refresh_token")
    }

    /** Answers loopback requests until one carries this sign-in's code (or an error). */
    private fun awaitCode(server: ServerSocket, state: String): String {
        // A request without a code and matching state (a second fetch, or a stale tab) gets the
        // waiting page, and the loop accepts the next connection.
        while (true) {
            server.accept().use { socket ->
                val target = socket.getInputStream().bufferedReader().readLine()?.split(" ")?.getOrNull(1).orEmpty()
                // The request line "GET /?code=abc&state=xyz HTTP/1.1" yields the target
                // "/?code=abc&state=xyz". Prefixing the loopback origin lets HttpUrl parse its
                // query. An empty target parses as the bare origin with no parameters.
                val params = "http://127.0.0.1$target".toHttpUrl()
                val code = params.queryParameter("code")
                val error = params.queryParameter("error")
                // An error ends the flow whatever its state. A code counts only when the state
                // matches this sign-in.
                val done = error != null || (code != null && params.queryParameter("state") == state)
                val page = if (done) "Sign-in finished. You can close this window." else "Waiting for sign-in."
                socket.getOutputStream().write(
                    "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nConnection: close\r\n\r\n$page".toByteArray(),
                )
                // The page is already written, so the browser gets a reply even when this throws.
                if (error != null) error("Sign-in failed: $error")
                // done without an error implies code is non-null here.
                if (done) return code!!
            }
        }
    }

    private fun tokenRequest(vararg fields: Pair<String, String>): GoogleTokens {
        // client_id and client_secret go with every grant, and fields adds the grant-specific
        // entries.
        val form = FormBody.Builder().add("client_id", CLIENT_ID).add("client_secret", CLIENT_SECRET)
        fields.forEach { (key, value) -> form.add(key, value) }
        val text = http.newCall(Request.Builder().url(TOKEN_URL).post(form.build()).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            check(resp.isSuccessful) { "Google token request failed: HTTP ${resp.code} $text" }
            text
        }
        // access_token, id_token and expires_in are required, and getValue throws
        // NoSuchElementException if one is absent. A reply without refresh_token yields null. An
        // expires_in of 3599 gives an expiresAt 3,599,000 ms past now.
        val obj = Json.parseToJsonElement(text).jsonObject
        return GoogleTokens(
            accessToken = obj.getValue("access_token").jsonPrimitive.content,
            idToken = obj.getValue("id_token").jsonPrimitive.content,
            refreshToken = obj["refresh_token"]?.jsonPrimitive?.content,
            expiresAt = System.currentTimeMillis() + obj.getValue("expires_in").jsonPrimitive.long * 1_000,
        )
    }

    private fun randomToken(): String = base64Url(ByteArray(32).also(random::nextBytes))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private const val CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com"
        private const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
        // drive.appdata limits Drive access to the app's own hidden data folder.
        private const val SCOPES = "openid email https://www.googleapis.com/auth/drive.appdata"
        // apiUrl lets the airparcel.api property send both endpoints to another host.
        private val AUTH_URL = apiUrl("https://accounts.google.com/o/oauth2/v2/auth")
        private val TOKEN_URL = apiUrl("https://oauth2.googleapis.com/token")
    }
}
