/*
 * Records and removes one user's delivery event documents in Firestore through its REST interface.
 * Each public call switches to the IO dispatcher and builds a request. It attaches a bearer token
 * fetched from tokenProvider through authorized, then runs the request synchronously through
 * execute, which throws IllegalStateException on any non-2xx status. A write goes out as a single
 * commit. Deletions first find document names, either by a structured query on fileId or by
 * listing the collection, and then send one DELETE per name in turn.
 */
package com.dorronex.airparcel.desktop.data

import com.dorronex.airparcel.desktop.core.apiUrl
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Firestore REST API client for writing/deleting delivery events from the desktop.
 *
 * REST API endpoints:
 *   POST   https://firestore.googleapis.com/v1/projects/{PID}/databases/(default)/documents:commit
 *   POST   https://firestore.googleapis.com/v1/projects/{PID}/databases/(default)/documents/users/{UID}:runQuery
 *   GET    https://firestore.googleapis.com/v1/projects/{PID}/databases/(default)/documents/users/{UID}/deliveryEvents
 *   DELETE https://firestore.googleapis.com/v1/{docName}
 */
class FirestoreRest(
    private val uid: String,
    private val tokenProvider: suspend () -> String,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One client is reused by every request, with a 30 second connect timeout and a 60 second read
     * timeout per response.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val documentsBase = apiUrl("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents")

    // ── Write a delivery event ──────────────────────────────────────────────

    /**
     * Creates a new deliveryEvents document.
     * @param fileId The delivered file's id.
     * @param uploadedByDeviceId The device that uploaded the file.
     * @param updated If true, set action="updated".
     */
    suspend fun postDeliveryEvent(
        fileId: String,
        uploadedByDeviceId: String,
        updated: Boolean = false,
        kind: String? = null,
    ) = withContext(Dispatchers.IO) {
        // The id is generated on the client, so the full resource name is spelled out here, scoped
        // under users/{uid}/deliveryEvents.
        val docName = "projects/YOUR_PROJECT_ID/databases/(default)/documents/users/$uid/deliveryEvents/${randomDocumentId()}"

        // A commit holding one write. The action and kind fields are present only when requested,
        // so anything reading these documents must treat their absence as the default.
        val body = buildJsonObject {
            putJsonArray("writes") {
                add(buildJsonObject {
                    putJsonObject("update") {
                        put("name", docName)
                        putJsonObject("fields") {
                            putJsonObject("fileId") { put("stringValue", fileId) }
                            putJsonObject("uploadedByDeviceId") { put("stringValue", uploadedByDeviceId) }
                            if (updated) {
                                putJsonObject("action") { put("stringValue", ACTION_UPDATED) }
                            }
                            if (kind != null) {
                                putJsonObject("kind") { put("stringValue", kind) }
                            }
                            // createdAt is set by the server via updateTransforms
                        }
                    }
                    // The exists=false precondition makes the commit fail if a document with this
                    // random id already exists. A collision then surfaces as an exception from
                    // execute instead of overwriting an existing event.
                    putJsonObject("currentDocument") { put("exists", false) }
                    // The transform stamps createdAt with the server's request time in the same
                    // atomic write, so the client clock is never used.
                    putJsonArray("updateTransforms") {
                        add(buildJsonObject {
                            put("fieldPath", "createdAt")
                            put("setToServerValue", "REQUEST_TIME")
                        })
                    }
                })
            }
        }

        val request = authorized(
            Request.Builder()
                .url("$documentsBase:commit")
                .post(body.toString().toRequestBody(JSON_MIME))
        )
        execute(request)
        // The explicit Unit makes the function return Unit instead of the response body string.
        Unit
    }

    // ── Delete all deliveryEvents for a file ────────────────────────────────

    /**
     * Query for all deliveryEvents with this fileId, then delete each one.
     */
    suspend fun deleteEventsForFile(fileId: String) = withContext(Dispatchers.IO) {
        // Query for matching events
        val queryBody = buildJsonObject {
            // With collectionId deliveryEvents and no allDescendants flag, the query searches only
            // the direct subcollection under users/{uid}.
            putJsonObject("structuredQuery") {
                putJsonArray("from") {
                    add(buildJsonObject { put("collectionId", "deliveryEvents") })
                }
                putJsonObject("where") {
                    putJsonObject("fieldFilter") {
                        putJsonObject("field") { put("fieldPath", "fileId") }
                        put("op", "EQUAL")
                        putJsonObject("value") { put("stringValue", fileId) }
                    }
                }
            }
        }
        // Run the query
        val queryUrl = "$documentsBase/users/$uid:runQuery"
        val request = authorized(
            Request.Builder()
                .url(queryUrl)
                .post(queryBody.toString().toRequestBody(JSON_MIME))
        )
        val responseStr = execute(request)
        // Parse the response and delete each document
        val resultArray = json.parseToJsonElement(responseStr).jsonArray
        for (entry in resultArray) {
            val doc = entry.jsonObject["document"]
            val name = doc?.jsonObject?.get("name")?.jsonPrimitive?.content ?: continue
            // Deletes run one after another. If one fails, execute throws and the remaining
            // matches are left in place.
            deleteDocument(name)
        }
    }

    // ── Bulk delete all deliveryEvents ──────────────────────────────────────

    suspend fun deleteAllEvents() = withContext(Dispatchers.IO) {
        // The mask reduces each returned document to fileId, because only the document name is
        // used. The request asks for at most 1000 documents.
        val listUrl = "$documentsBase/users/$uid/deliveryEvents?pageSize=1000&mask.fieldPaths=fileId"
        val request = authorized(Request.Builder().url(listUrl).get())
        val response = execute(request)
        // When the collection is empty, the response has no documents key, so the function returns
        // without deleting anything.
        val docs = json.parseToJsonElement(response).jsonObject["documents"]?.jsonArray ?: return@withContext
        for (entry in docs) {
            val name = entry.jsonObject["name"]?.jsonPrimitive?.content ?: continue
            deleteDocument(name)
        }
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private suspend fun deleteDocument(fullName: String) {
        val request = authorized(
            Request.Builder()
                .url(apiUrl("https://firestore.googleapis.com/v1/$fullName"))
                .delete()
        )
        execute(request)
    }

    /**
     * tokenProvider is invoked for every request, so each deletion inside a loop fetches its own
     * token.
     */
    private suspend fun authorized(builder: Request.Builder): Request.Builder =
        builder.header("Authorization", "Bearer ${tokenProvider()}")

    /**
     * The whole body is read before the status check so the error message can include it, and use
     * closes the response in both cases. The call blocks, which is why every caller runs inside
     * withContext(Dispatchers.IO).
     */
    private fun execute(builder: Request.Builder): String = http.newCall(builder.build()).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        check(resp.isSuccessful) { "Firestore API failed: HTTP ${resp.code} $body" }
        body
    }

    /**
     * Builds a 20-character id from a 62-symbol alphabet, giving 62^20 possible ids. Each
     * character is picked by SecureRandom; for example, nextInt returning 0 selects 'A'.
     */
    private fun randomDocumentId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val rng = SecureRandom()
        return buildString(20) {
            repeat(20) { append(chars[rng.nextInt(chars.length)]) }
        }
    }

    companion object {
        private val JSON_MIME = "application/json; charset=utf-8".toMediaType()
        /**
         * This is the same string postDeliveryEvent writes to the action field, so code reading
         * events can compare against it.
         */
        const val ACTION_UPDATED = "updated"
    }
}
