package com.dorronex.airparcel.desktop.data

import com.dorronex.airparcel.desktop.core.apiUrl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams this user's events version from the Realtime Database REST API (`text/event-stream`).
 * Every `put`/`patch` hands the value to the listener. When the stream ends, fails or the token is
 * revoked, it reconnects with a fresh Firebase ID token.
 */
class RtdbEvents(
    private val uid: String,
    private val tokenProvider: suspend () -> String,
) {
    // No read timeout: the stream stays open while nothing changes.
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()

    /** Runs until cancelled; [onVersion] runs in the caller's context. */
    suspend fun listen(onVersion: suspend (String) -> Unit): Unit = coroutineScope {
        while (true) {
            try {
                val url = apiUrl("$DATABASE_URL/users/$uid/eventsVersion.json") + "?auth=" + tokenProvider()
                val call = http.newCall(Request.Builder().url(url).header("Accept", "text/event-stream").build())
                // The blocking read below only ends when the call is cancelled, so cancelling this
                // coroutine cancels the call.
                val watcher = launch { try { awaitCancellation() } finally { call.cancel() } }
                try {
                    withContext(Dispatchers.IO) { call.execute() }.use { response ->
                        check(response.isSuccessful) { "Realtime Database stream failed: HTTP ${response.code}" }
                        val source = checkNotNull(response.body).source()
                        var event = ""
                        while (true) {
                            val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
                            if (line.startsWith("event:")) event = line.substringAfter(':').trim()
                            if (!line.startsWith("data:")) continue
                            if (event == "auth_revoked" || event == "cancel") break
                            if (event != "put" && event != "patch") continue
                            val data = Json.parseToJsonElement(line.substringAfter(':')).jsonObject["data"] ?: continue
                            onVersion((data as? JsonPrimitive)?.content ?: data.toString())
                        }
                    }
                } finally {
                    watcher.cancel()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            delay(RECONNECT_DELAY_MS)
        }
    }

    companion object {
        private const val DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com"
        private const val RECONNECT_DELAY_MS = 3_000L
    }
}
