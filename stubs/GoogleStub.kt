// STAND-IN, not the real services: one small local server in place of Google OAuth, Firebase Auth
// (Identity Toolkit), Drive v3, Cloud Firestore and the Firebase Realtime Database, which can't be
// reached here. It does the work in memory for exactly the calls AirParcel makes: it signs a user in
// with no login page, issues and checks tokens, keeps each user's app-data files and delivery
// events, and streams the user's events version. The app is pointed at it with
// -Dairparcel.api=http://127.0.0.1:<port>. Start: mvn -q test-compile exec:java -Dexec.args=8765
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GoogleStub(port: Int = 0) {
    private class StubFile(
        val id: String, val uid: String, var name: String, var mimeType: String, var content: ByteArray,
        var description: String?, val appProperties: Map<String, String>, val createdTime: String, var modifiedTime: String,
    )

    private class Code(val email: String, val challenge: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    private val codes = HashMap<String, Code>()
    private val refreshTokens = HashMap<String, String>() // -> email
    private val googleIdTokens = HashMap<String, String>() // -> email
    private val accessTokens = HashMap<String, String>() // -> uid
    private val firebaseTokens = HashMap<String, String>() // -> uid
    private val files = LinkedHashMap<String, StubFile>()
    private val documents = LinkedHashMap<String, JsonObject>() // full name -> document
    private val versions = HashMap<String, Long>() // uid -> events version
    private val streams = CopyOnWriteArrayList<Pair<String, LinkedBlockingQueue<Long>>>()

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                if (exchange.requestURI.path.endsWith("/eventsVersion.json")) stream(exchange)
                else synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                if (e !is IOException) e.printStackTrace()
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            path == "/o/oauth2/v2/auth" -> consent(ex)
            path == "/token" && method == "POST" -> token(ex)
            path == "/v1/accounts:signInWithIdp" && method == "POST" -> signInWithIdp(ex)
            path.startsWith("/drive/v3/files") || path.startsWith("/upload/drive/v3/files") -> {
                val uid = bearer(ex, accessTokens) ?: return ex.send(401, error(401, "UNAUTHENTICATED"))
                drive(ex, uid, path.substringAfter("/files").removePrefix("/"))
            }
            path.startsWith("/v1/projects/") -> {
                val uid = bearer(ex, firebaseTokens) ?: return ex.send(401, error(401, "UNAUTHENTICATED"))
                firestore(ex, uid, path.removePrefix("/v1/"))
            }
            else -> ex.send(404, error(404, "NOT_FOUND"))
        }
    }

    // ---- OAuth and Identity Toolkit ----

    private fun consent(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val code = newToken("code")
        // client_id and scope are ignored here, unlike Google's endpoint, which rejects unknown
        // clients.
        codes[code] = Code(q["login_hint"] ?: "user@example.com", q.getValue("code_challenge"))
        val location = q.getValue("redirect_uri") + "?code=$code&state=" + java.net.URLEncoder.encode(q["state"].orEmpty(), Charsets.UTF_8)
        ex.responseHeaders.add("Location", location)
        ex.send(302)
    }

    private fun token(ex: HttpExchange) {
        val form = query(ex.requestBody.readBytes().decodeToString())
        val email: String
        var newRefresh: String? = null
        // Any grant_type other than authorization_code is treated as a refresh here, whereas
        // Google rejects unsupported grant types. The challenge is checked only as S256, while
        // Google also accepts plain.
        if (form["grant_type"] == "authorization_code") {
            val code = codes.remove(form["code"]) ?: return ex.send(400, """{"error":"invalid_grant"}""")
            val verifier = form["code_verifier"].orEmpty()
            if (base64Url(sha256(verifier)) != code.challenge) return ex.send(400, """{"error":"invalid_grant"}""")
            email = code.email
            newRefresh = newToken("refresh").also { refreshTokens[it] = email }
        } else {
            email = refreshTokens[form["refresh_token"]] ?: return ex.send(400, """{"error":"invalid_grant"}""")
        }
        val access = newToken("access").also { accessTokens[it] = uidOf(email) }
        val idToken = newToken("gid").also { googleIdTokens[it] = email }
        ex.send(200, buildJsonObject {
            put("access_token", access)
            put("id_token", idToken)
            if (newRefresh != null) put("refresh_token", newRefresh)
            // Tokens are reported to last an hour but are never expired by this stub, whereas
            // Google's stop working after that time.
            put("expires_in", 3600)
            put("token_type", "Bearer")
        }.toString())
    }

    private fun signInWithIdp(ex: HttpExchange) {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val postBody = query(body["postBody"]?.jsonPrimitive?.content.orEmpty())
        val email = googleIdTokens[postBody["id_token"]] ?: return ex.send(400, error(400, "INVALID_IDP_RESPONSE"))
        val idToken = newToken("fid").also { firebaseTokens[it] = uidOf(email) }
        // The reply carries no refreshToken, unlike Identity Toolkit's signInWithIdp, which
        // returns one.
        ex.send(200, buildJsonObject {
            put("localId", uidOf(email))
            put("email", email)
            put("idToken", idToken)
            put("expiresIn", "3600")
        }.toString())
    }

    // ---- Drive v3 (app-data folder) ----

    private fun drive(ex: HttpExchange, uid: String, id: String) {
        val file = files[id]?.takeIf { it.uid == uid }
        when (ex.requestMethod) {
            "POST" -> {
                val (meta, media) = multipart(ex)
                val now = now()
                val created = StubFile(
                    newToken("file"), uid, meta.string("name") ?: "untitled", media.first, media.second,
                    meta.string("description"),
                    meta["appProperties"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty(), now, now,
                )
                files[created.id] = created
                ex.send(200, fileJson(created).toString())
            }
            "PATCH" -> {
                file ?: return ex.send(404, error(404, "notFound"))
                // Every PATCH needs a multipart body with media here, while Drive v3 also accepts
                // updates to metadata alone.
                val (meta, media) = multipart(ex)
                meta.string("name")?.let { file.name = it }
                meta.string("description")?.let { file.description = it }
                file.mimeType = media.first
                file.content = media.second
                file.modifiedTime = now()
                ex.send(200, fileJson(file).toString())
            }
            "DELETE" -> if (file != null && files.remove(file.id) != null) ex.send(204) else ex.send(404, error(404, "notFound"))
            "GET" -> when {
                id.isEmpty() -> ex.send(200, buildJsonObject {
                    put("files", JsonArray(list(uid, query(ex.requestURI.rawQuery)["q"].orEmpty()).map(::fileJson)))
                }.toString())
                file == null -> ex.send(404, error(404, "notFound"))
                else -> ex.sendBytes(200, file.content, file.mimeType)
            }
            else -> ex.send(405)
        }
    }

    /** The three query forms the app sends: not a folder, one appProperty, or everything. */
    private fun list(uid: String, q: String): List<StubFile> {
        // Only a mimeType != term and one appProperties has term are recognized, and any other
        // terms are ignored. Results are always sorted newest modifiedTime first, with no orderBy
        // or paging as Drive v3 offers.
        val notMime = Regex("mimeType != '([^']*)'").find(q)?.groupValues?.get(1)
        val property = Regex("""appProperties has \{ key='((?:[^'\\]|\\.)*)' and value='((?:[^'\\]|\\.)*)' \}""").find(q)
            ?.groupValues?.map { it.replace(Regex("""\\(.)"""), "$1") }
        return files.values
            .filter { it.uid == uid && it.mimeType != notMime }
            .filter { property == null || it.appProperties[property[1]] == property[2] }
            .sortedByDescending { Instant.parse(it.modifiedTime) }
    }

    private fun fileJson(f: StubFile) = buildJsonObject {
        put("id", f.id)
        put("name", f.name)
        put("size", f.content.size.toString())
        put("mimeType", f.mimeType)
        put("createdTime", f.createdTime)
        put("modifiedTime", f.modifiedTime)
        f.description?.let { put("description", it) }
        put("appProperties", JsonObject(f.appProperties.mapValues { JsonPrimitive(it.value) }))
    }

    /** A multipart/related body: JSON metadata, then the media with its content type. */
    private fun multipart(ex: HttpExchange): Pair<JsonObject, Pair<String, ByteArray>> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val data = "\r\n".toByteArray() + ex.requestBody.readBytes()
        val delimiter = "\r\n--$boundary".toByteArray()
        val parts = mutableListOf<Pair<String, ByteArray>>()
        var pos = indexOf(data, delimiter, 0)
        while (pos >= 0 && data[pos + delimiter.size] != '-'.code.toByte()) {
            val next = indexOf(data, delimiter, pos + delimiter.size)
            val part = data.copyOfRange(pos + delimiter.size + 2, next)
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            val type = part.decodeToString(0, headerEnd).lines()
                .firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }?.substringAfter(':')?.trim()
            parts += (type ?: "application/octet-stream").substringBefore(';') to part.copyOfRange(headerEnd + 4, part.size)
            pos = next
        }
        return Json.parseToJsonElement(parts[0].second.decodeToString()).jsonObject to parts[1]
    }

    // ---- Firestore (users/<uid>/deliveryEvents) ----

    private fun firestore(ex: HttpExchange, uid: String, path: String) {
        val root = path.substringBefore("/documents") + "/documents"
        val userPrefix = "$root/users/$uid"
        val own = path == userPrefix || path.startsWith("$userPrefix/") || path.startsWith("$userPrefix:")
        if (!own && !path.endsWith("/documents:commit")) return ex.send(403, error(403, "PERMISSION_DENIED"))
        val now = now()
        when {
            ex.requestMethod == "POST" && path.endsWith(":commit") -> {
                val writes = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.getValue("writes").jsonArray
                // Writes are stored one at a time, so a rejected write leaves earlier ones in
                // place, unlike Firestore, where a commit is atomic.
                for (write in writes.map { it.jsonObject }) {
                    val update = write.getValue("update").jsonObject
                    val name = update.getValue("name").jsonPrimitive.content
                    if (!name.startsWith("$userPrefix/")) return ex.send(403, error(403, "PERMISSION_DENIED"))
                    val mustBeNew = write["currentDocument"]?.jsonObject?.get("exists")?.jsonPrimitive?.content == "false"
                    if (mustBeNew && name in documents) return ex.send(409, error(409, "ALREADY_EXISTS"))
                    val fields = update["fields"]?.jsonObject.orEmpty().toMutableMap()
                    write["updateTransforms"]?.jsonArray?.forEach {
                        fields[it.jsonObject.getValue("fieldPath").jsonPrimitive.content] = buildJsonObject { put("timestampValue", now) }
                    }
                    documents[name] = buildJsonObject {
                        put("name", name)
                        put("fields", JsonObject(fields))
                        put("createTime", now)
                        put("updateTime", now)
                    }
                    bump(uid)
                }
                ex.send(200, buildJsonObject {
                    put("writeResults", buildJsonArray { writes.forEach { _ -> add(buildJsonObject { put("updateTime", now) }) } })
                    put("commitTime", now)
                }.toString())
            }
            ex.requestMethod == "POST" && path.endsWith(":runQuery") -> {
                val query = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.getValue("structuredQuery").jsonObject
                val collection = query.getValue("from").jsonArray[0].jsonObject.getValue("collectionId").jsonPrimitive.content
                // Only one fieldFilter is read, and it is matched by equality whatever its op;
                // Firestore also honors other operators, composite filters, ordering and limits.
                val filter = query["where"]?.jsonObject?.get("fieldFilter")?.jsonObject
                val field = filter?.get("field")?.jsonObject?.get("fieldPath")?.jsonPrimitive?.content
                val value = filter?.get("value")
                val found = documents.filter { (name, doc) ->
                    name.startsWith("$userPrefix/$collection/") &&
                        (field == null || doc.getValue("fields").jsonObject[field] == value)
                }.values
                ex.send(200, buildJsonArray {
                    if (found.isEmpty()) add(buildJsonObject { put("readTime", now) })
                    found.forEach { doc -> add(buildJsonObject { put("document", doc); put("readTime", now) }) }
                }.toString())
            }
            ex.requestMethod == "GET" -> {
                val found = documents.filterKeys { it.startsWith("$path/") && it.count { c -> c == '/' } == path.count { c -> c == '/' } + 1 }.values
                ex.send(200, buildJsonObject { if (found.isNotEmpty()) put("documents", JsonArray(found.toList())) }.toString())
            }
            ex.requestMethod == "DELETE" -> {
                if (documents.remove(path) != null) bump(uid)
                ex.send(200, "{}")
            }
            else -> ex.send(405)
        }
    }

    // ---- Realtime Database: users/<uid>/eventsVersion as an event stream ----

    private fun bump(uid: String) {
        val version = (versions[uid] ?: 0L) + 1
        versions[uid] = version
        streams.filter { it.first == uid }.forEach { it.second.offer(version) }
    }

    private fun stream(ex: HttpExchange) {
        val (uid, queue) = synchronized(this) {
            val uid = firebaseTokens[query(ex.requestURI.rawQuery)["auth"]]
            if (uid == null || ex.requestURI.path != "/users/$uid/eventsVersion.json") return ex.send(401, """{"error":"Permission denied"}""")
            val entry = uid to LinkedBlockingQueue(listOf(versions[uid] ?: 0L))
            streams += entry
            entry
        }
        try {
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            while (true) {
                val version = queue.poll(15, TimeUnit.SECONDS)
                val event = if (version == null) "event: keep-alive\ndata: null\n\n"
                else "event: put\ndata: {\"path\":\"/\",\"data\":$version}\n\n"
                ex.responseBody.write(event.toByteArray())
                ex.responseBody.flush()
            }
        } finally {
            streams.removeIf { it.second === queue }
        }
    }

    // ---- helpers ----

    private fun bearer(ex: HttpExchange, tokens: Map<String, String>): String? =
        tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]

    private fun uidOf(email: String) = "u" + sha256(email).joinToString("") { "%02x".format(it) }.take(20)

    private fun newToken(kind: String) = "$kind-${UUID.randomUUID()}"

    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun error(code: Int, status: String) = """{"error":{"code":$code,"status":"$status"}}"""

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.content

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun indexOf(data: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - needle.size) {
            for (j in needle.indices) if (data[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    private fun HttpExchange.send(code: Int, body: String = "") = sendBytes(code, body.toByteArray(), "application/json")

    private fun HttpExchange.sendBytes(code: Int, body: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val stub = GoogleStub(args.firstOrNull()?.toInt() ?: 8765).start()
    println("Google stand-in listening on http://127.0.0.1:${stub.port}")
    Thread.currentThread().join()
}
