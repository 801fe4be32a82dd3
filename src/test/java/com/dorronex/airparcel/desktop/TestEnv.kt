/*
 * Shared harness for the integration tests. It starts a GoogleStub server on a free port, points
 * the app's API base at it through the airparcel.api system property, and copies every println
 * into a list so tests can read what the app prints. Helpers give each test a fresh temporary
 * user.home, poll for conditions, and complete the OAuth consent step as a browser would by
 * fetching the printed consent URL. TestApp wraps an AppState and collects its messages.
 * OtherDevice signs the same user in on its own and calls Drive and Firestore directly, so tests
 * can act as a second device.
 */
package com.dorronex.airparcel.desktop

import com.dorronex.airparcel.desktop.auth.Account
import com.dorronex.airparcel.desktop.auth.AuthService
import com.dorronex.airparcel.desktop.core.apiUrl
import com.dorronex.airparcel.desktop.data.FirestoreRest
import com.dorronex.airparcel.desktop.drive.DriveClient
import com.dorronex.airparcel.desktop.drive.DriveFile
import com.dorronex.airparcel.desktop.ui.AppState
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import stubs.GoogleStub

/** The stand-in on a free port, the app pointed at it, and what the app prints. */
object TestEnv {
    /**
     * Synchronized because the app may print from any thread while a test reads the list.
     */
    val printed: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the OS choose a free port, and port then reports the one actually bound.
     */
    val stub = GoogleStub().start()
    private val users = AtomicInteger()

    init {
        // Set in init, so the property is in place once anything has touched TestEnv; TestApp and
        // OtherDevice both touch it before they build app objects.
        System.setProperty("airparcel.api", "http://127.0.0.1:${stub.port}")
        // The wrapper flushes automatically and records only calls to println(Object); other print
        // methods reach the real stream uncaptured.
        System.setOut(object : PrintStream(System.out, true) {
            override fun println(x: Any?) {
                printed += x.toString()
                super.println(x)
            }
        })
    }

    /**
     * The counter makes each address unique, so every call yields a new user.
     */
    fun newEmail() = "user${users.incrementAndGet()}@example.com"
}

/**
 * Changes user.home for the whole JVM, so any code that reads the home folder afterwards sees this
 * new directory.
 */
fun newHome(): Path = Files.createTempDirectory("home").also { System.setProperty("user.home", it.toString()) }

/**
 * Polls every 20 ms and throws IllegalStateException with the description once the timeout passes,
 * which defaults to 15 seconds.
 */
fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Starts a sign-in and acts as the browser on the consent URL that it prints. */
fun actAsBrowser(email: String, start: () -> Unit) {
    // The line count is taken before start, so only lines printed after it are searched and an
    // earlier consent URL is not reused.
    val before = TestEnv.printed.size
    start()
    await("consent URL") { TestEnv.printed.drop(before).any { "/o/oauth2/v2/auth" in it } }
    // The printed line is expected to be "label: URL". Appending login_hint picks the email the
    // stub signs in, and HttpURLConnection follows the stub's 302 to the redirect URI, which
    // completes the sign-in.
    val url = TestEnv.printed.drop(before).first { "/o/oauth2/v2/auth" in it }.substringAfter(": ")
    (URL("$url&login_hint=$email").openConnection() as HttpURLConnection).run { inputStream.readBytes(); disconnect() }
}

/** An AppState created as main() creates it, in a fresh home, with every message it emits. */
class TestApp(val home: Path = TestEnv.run { newHome() }) {
    // The AppState is built after the default home argument is evaluated, so it sees the fresh
    // user.home and the API property.
    val app = AppState()
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val state get() = app.state.value

    init {
        // UNDISPATCHED runs the launch at once up to the collect call, so collection starts before
        // init returns rather than later on a worker thread.
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { app.messages.collect { messages += it } }
    }

    // Returns this TestApp so calls can be chained after sign-in.
    fun signIn(email: String = TestEnv.newEmail()) = apply {
        actAsBrowser(email) { app.signIn() }
        awaitReady()
    }

    /** Signed in, idle, and listening for events. */
    fun awaitReady() = await("signed in and listening") { state.account != null && !state.busy && app.lastEventsVersion != null }

    // On timeout the error text includes every message collected so far.
    fun awaitMessage(text: String) = await("message '$text' in $messages") { text in messages }

    fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    // Throws NoSuchElementException if no listed file has that name.
    fun file(name: String) = state.files.first { it.name == name }
}

/** Another device of the same user, with its own sign-in, reaching Drive and Firestore directly. */
class OtherDevice(email: String) {
    private val auth: AuthService
    val uid: String

    init {
        // Reading stub forces TestEnv's init, so the API property is set before AuthService is
        // built.
        TestEnv.stub
        // AuthService is built while user.home points at a throwaway directory, and then the
        // previous value is restored. Whatever it resolves from user.home at construction is
        // therefore kept apart from the app's.
        val appHome = System.getProperty("user.home")
        newHome()
        auth = AuthService()
        System.setProperty("user.home", appHome)
        lateinit var account: Deferred<Account>
        // The sign-in runs asynchronously on IO because signInInteractive waits for the browser
        // step that actAsBrowser performs after start returns.
        actAsBrowser(email) { account = CoroutineScope(Dispatchers.IO).async { auth.signInInteractive() } }
        // Blocks until that sign-in finishes, so uid is set when init ends.
        uid = runBlocking { account.await() }.uid
    }

    /**
     * These initializers run after the init block, so auth and uid are already assigned when the
     * clients are built.
     */
    val drive = DriveClient { auth.driveAccessToken() }
    val firestore = FirestoreRest(uid) { auth.firebaseIdToken() }

    fun files(): List<DriveFile> = runBlocking { drive.listParcelFiles() }

    fun upload(name: String, text: String, kind: Map<String, String> = emptyMap()) = runBlocking {
        val bytes = text.toByteArray()
        // The text itself is passed as the last argument only when kind properties are given, and
        // null is passed otherwise.
        val file = drive.uploadFile(name, "text/plain", "phone", "key-$name", bytes.size.toLong(), { bytes.inputStream() }, kind, text.takeIf { kind.isNotEmpty() })
        // Records a delivery event for the new file id, so the app has something to react to
        // besides the Drive upload.
        firestore.postDeliveryEvent(file.id, "phone")
        file
    }

    /** The fileIds of this user's delivery events. */
    fun eventFileIds(): List<String> {
        val url = apiUrl("https://firestore.googleapis.com/v1/projects/YOUR_PROJECT_ID/databases/(default)/documents/users/$uid/deliveryEvents")
        val token = runBlocking { auth.firebaseIdToken() }
        val body = OkHttpClient().newCall(Request.Builder().url(url).header("Authorization", "Bearer $token").build()).execute().use { it.body!!.string() }
        // A reply without a documents key, which the stub sends for an empty collection, yields an
        // empty list.
        return Json.parseToJsonElement(body).jsonObject["documents"]?.jsonArray.orEmpty().map {
            it.jsonObject.getValue("fields").jsonObject.getValue("fileId").jsonObject.getValue("stringValue").jsonPrimitive.content
        }
    }
}

/**
 * Each call makes a new temporary directory, so files with the same name never collide.
 */
fun tempFile(name: String, bytes: ByteArray): File =
    Files.createTempDirectory("files").resolve(name).toFile().apply { writeBytes(bytes) }
