/*
 * Turns a Google ID token into a FirebaseSession by posting it to the Identity Toolkit sign-in
 * endpoint, or to the airparcel.api host when that property is set. The call runs on the IO
 * dispatcher. A non-2xx reply throws IllegalStateException carrying the status and body. A 2xx
 * reply is decoded into uid, e-mail, ID token and an absolute expiry time.
 */
package com.dorronex.airparcel.desktop.auth

import com.dorronex.airparcel.desktop.core.apiUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Exchanges a Google ID token for a Firebase session (Identity Toolkit `accounts:signInWithIdp`). */
internal class FirebaseAuthClient {
    // encodeDefaults sends requestUri and returnSecureToken, which the endpoint needs.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = OkHttpClient()

    suspend fun signInWithGoogle(googleIdToken: String): FirebaseSession = withContext(Dispatchers.IO) {
        // The Google token travels form-encoded inside the JSON postBody field, with google.com as
        // the provider.
        val request = SignInWithIdpRequest(postBody = "id_token=$googleIdToken&providerId=google.com")
        val body = json.encodeToString(SignInWithIdpRequest.serializer(), request)
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val text = http.newCall(Request.Builder().url("$SIGN_IN_URL?key=$API_KEY").post(body).build())
            .execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                check(resp.isSuccessful) { "Firebase sign-in failed: HTTP ${resp.code} $text" }
                text
            }
        val response = json.decodeFromString(SignInWithIdpResponse.serializer(), text)
        // expiresIn arrives as a string of seconds. For example, "3600" gives an expiresAt
        // 3,600,000 ms past now, which FirebaseSession.isExpired then compares against the clock.
        FirebaseSession(
            uid = response.localId,
            email = response.email,
            idToken = response.idToken,
            expiresAt = System.currentTimeMillis() + response.expiresIn.toLong() * 1_000,
        )
    }

    companion object {
        private const val API_KEY = "YOUR_FIREBASE_WEB_API_KEY"
        private val SIGN_IN_URL = apiUrl("https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp")
    }
}
