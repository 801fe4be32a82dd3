/*
 * Wraps the Google Drive v3 REST API for files kept in the hidden appDataFolder space. Each public
 * method moves to the IO dispatcher, builds a request, adds a bearer token through authorized, and
 * suspends in awaitResponse until OkHttp's asynchronous callback delivers the response. Uploads
 * and updates send a multipart/related body: a JSON metadata part first, then the streamed file
 * content. Metadata and list calls go through execute, which throws with Drive's error text on any
 * non-2xx status. Downloads read the response stream directly.
 */
package com.dorronex.airparcel.desktop.drive

import com.dorronex.airparcel.desktop.core.apiUrl
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source

/**
 * tokenProvider is called once for every request, so it may return a fresh or refreshed token each
 * time.
 */
class DriveClient(
    private val tokenProvider: suspend () -> String,
) {
    /**
     * ignoreUnknownKeys lets Drive add response fields without breaking decoding, and
     * explicitNulls = false lets absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * One client is shared by all calls. The 120-second read and write timeouts allow long
     * transfers of file content.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Folders and trashed files are excluded. The list is sorted newest-first by modifiedTime
     * after it is decoded.
     */
    suspend fun listParcelFiles(): List<DriveFile> = withContext(Dispatchers.IO) {
        val query = "'appDataFolder' in parents and mimeType != '$FOLDER_MIME' and trashed = false"
        listFiles(query).sortedByDescending { it.modifiedTime }
    }

    /**
     * Creates a new file in appDataFolder and tags it with appProperties. extraProperties are
     * written after uploadedByDeviceId and uploadKey, so an entry using one of those keys replaces
     * the earlier value.
     */
    suspend fun uploadFile(
        fileName: String,
        mimeType: String,
        uploadedByDeviceId: String,
        uploadKey: String,
        contentLength: Long,
        source: () -> InputStream,
        extraProperties: Map<String, String> = emptyMap(),
        description: String? = null,
    ): DriveFile = withContext(Dispatchers.IO) {
        val metadata = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("name", fileName)
                if (description != null) put("description", description)
                putJsonArray("parents") { add("appDataFolder") }
                putJsonObject("appProperties") {
                    put("uploadedByDeviceId", uploadedByDeviceId)
                    put("uploadKey", uploadKey)
                    extraProperties.forEach { (key, value) -> put(key, value) }
                }
            },
        )
        // Streams the content from the source without buffering it in memory.
        val media = object : RequestBody() {
            override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()
            // The declared length must equal the number of bytes the source yields, because OkHttp
            // sends it as the part's Content-Length.
            override fun contentLength(): Long = contentLength
            // source is a factory called inside writeTo, so any rewrite of the body opens a new
            // stream. use closes each stream it opens.
            override fun writeTo(sink: BufferedSink) {
                source().use { input -> sink.writeAll(input.source()) }
            }
        }
        // A random boundary keeps the multipart delimiter from appearing inside the content.
        val boundary = "airparcel-${UUID.randomUUID()}"
        val body = MultipartBody.Builder(boundary)
            .setType("multipart/related".toMediaType())
            .addPart(metadata.toRequestBody(JSON_MIME))
            .addPart(media)
            .build()
        // fields limits the response to FILE_FIELDS, which is what DriveFile decodes.
        val url = UPLOAD_URL.toHttpUrl().newBuilder()
            .addQueryParameter("uploadType", "multipart")
            .addQueryParameter("fields", FILE_FIELDS)
            .build()
        val request = authorized(Request.Builder().url(url).post(body))
        val responseBody = execute(request)
        json.decodeFromString(DriveFile.serializer(), responseBody)
    }

    /**
     * Replaces the content of an existing file through PATCH. Its metadata part carries only name
     * and an optional description, so parents and appProperties are not sent.
     */
    suspend fun updateFile(
        fileId: String,
        fileName: String,
        mimeType: String,
        contentLength: Long,
        source: () -> InputStream,
        description: String? = null,
    ): DriveFile = withContext(Dispatchers.IO) {
        val metadata = json.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("name", fileName)
                if (description != null) put("description", description)
            },
        )
        // Streams the content from the source without buffering it in memory.
        val media = object : RequestBody() {
            override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()
            override fun contentLength(): Long = contentLength
            override fun writeTo(sink: BufferedSink) {
                source().use { input -> sink.writeAll(input.source()) }
            }
        }
        val boundary = "airparcel-${UUID.randomUUID()}"
        val body = MultipartBody.Builder(boundary)
            .setType("multipart/related".toMediaType())
            .addPart(metadata.toRequestBody(JSON_MIME))
            .addPart(media)
            .build()
        val url = "$UPLOAD_URL/$fileId".toHttpUrl().newBuilder()
            .addQueryParameter("uploadType", "multipart")
            .addQueryParameter("fields", FILE_FIELDS)
            .build()
        val request = authorized(Request.Builder().url(url).patch(body))
        val responseBody = execute(request)
        json.decodeFromString(DriveFile.serializer(), responseBody)
    }

    /**
     * alt=media returns the file's bytes instead of its metadata. The whole body is read into
     * memory as one string.
     */
    suspend fun downloadText(fileId: String): String = withContext(Dispatchers.IO) {
        val url = "$FILES_URL/$fileId?alt=media"
        val request = authorized(Request.Builder().url(url).get())
        http.newCall(request.build()).awaitResponse().use { response ->
            if (!response.isSuccessful) error("Drive download failed: HTTP ${response.code}")
            checkNotNull(response.body).string()
        }
    }

    /**
     * Copies the content to output in 64 KiB chunks. The caller keeps ownership of output, and
     * this method neither flushes nor closes it.
     */
    suspend fun downloadTo(
        fileId: String,
        output: OutputStream,
    ) = withContext(Dispatchers.IO) {
        val url = "$FILES_URL/$fileId?alt=media"
        val request = authorized(Request.Builder().url(url).get())
        http.newCall(request.build()).awaitResponse().use { response ->
            if (!response.isSuccessful) error("Drive download failed: HTTP ${response.code}")
            val body = checkNotNull(response.body)
            val input = body.byteStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // Checks for cancellation between chunks, so a cancelled download stops after the
                // current read finishes.
                ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
            }
        }
    }

    /** Delete a file by id; treat "already gone" (404) as success. */
    suspend fun delete(fileId: String) = withContext(Dispatchers.IO) {
        val url = "$FILES_URL/$fileId"
        val request = authorized(Request.Builder().url(url).delete())
        http.newCall(request.build()).awaitResponse().use { response ->
            if (!response.isSuccessful && response.code != 404) {
                error("Drive delete failed: HTTP ${response.code}")
            }
        }
    }

    /**
     * Searches by the uploadKey appProperty across the app data space, folders included.
     */
    suspend fun findByUploadKey(uploadKey: String): List<DriveFile> = withContext(Dispatchers.IO) {
        // Escape backslashes and quotes so the key stays inside the query's string literal.
        val escapedKey = uploadKey.replace("\\", "\\\\").replace("'", "\\'")
        listFiles("appProperties has { key='uploadKey' and value='$escapedKey' } and trashed = false")
    }

    /** Delete every file in the app data folder. */
    suspend fun deleteAll(): Int = withContext(Dispatchers.IO) {
        // Unlike listParcelFiles, this query includes folders. Deletes run one at a time, and the
        // first failure throws and stops the loop.
        val files = listFiles("'appDataFolder' in parents and trashed = false")
        files.forEach { delete(it.id) }
        // Returns the number of files listed. This equals the number deleted only when no delete
        // threw.
        files.size
    }

    /**
     * Makes a single request for up to 1000 results. fields wraps FILE_FIELDS in files(...) so
     * that each entry decodes as a DriveFile.
     */
    private suspend fun listFiles(query: String): List<DriveFile> {
        val url = FILES_URL.toHttpUrl().newBuilder()
            .addQueryParameter("spaces", "appDataFolder")
            .addQueryParameter("q", query)
            .addQueryParameter("fields", "files($FILE_FIELDS)")
            .addQueryParameter("pageSize", "1000")
            .addQueryParameter("orderBy", "modifiedTime desc")
            .build()
        val request = authorized(Request.Builder().url(url).get())
        val body = execute(request)
        return json.decodeFromString(DriveFileList.serializer(), body).files
    }

    private suspend fun authorized(builder: Request.Builder): Request.Builder {
        val token = tokenProvider()
        return builder.header("Authorization", "Bearer $token")
    }

    /**
     * Reads the body before checking the status, so the thrown message carries Drive's error text.
     * A missing body becomes an empty string.
     */
    private suspend fun execute(builder: Request.Builder): String {
        return http.newCall(builder.build()).awaitResponse().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Drive API failed: HTTP ${response.code} $body")
            body
        }
    }

    /**
     * Bridges OkHttp's enqueue callback into a suspending call. Callers receive an open Response
     * and must close it, which every caller here does with use.
     */
    private suspend fun Call.awaitResponse(): Response = suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }
        })
        // Cancelling the coroutine cancels the HTTP call. Any later onFailure then finds the
        // continuation already cancelled, and its exception is ignored.
        continuation.invokeOnCancellation { cancel() }
    }

    companion object {
        private val FILES_URL = apiUrl("https://www.googleapis.com/drive/v3/files")
        private val UPLOAD_URL = apiUrl("https://www.googleapis.com/upload/drive/v3/files")
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /**
         * These are the metadata fields requested for every file, both on upload and in lists.
         */
        private const val FILE_FIELDS = "id,name,size,mimeType,createdTime,modifiedTime,description,appProperties"
        private val JSON_MIME: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
