/*
 * Exercises user jobs labelled J2 to J20 on AppState: sign-in and sign-out, restoring a stored
 * account, listing, sending files and text, cancelling, editing, copying, receiving and deleting
 * parcels, live updates, localized strings and error messages. Most tests make a TestApp, sign in,
 * call AppState, then wait with await or awaitMessage for the expected state or user message. They
 * cross-check the stored side through an OtherDevice built with the same e-mail. TestEnv.newEmail
 * gives a test its own account where parcels from other tests would disturb counts. J10 J11
 * instead renders TextParcelScreen alone in an offscreen ImageComposeScene.
 */
package com.dorronex.airparcel.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.dorronex.airparcel.desktop.drive.DriveFile
import com.dorronex.airparcel.desktop.ui.Strings
import com.dorronex.airparcel.desktop.ui.TextParcelScreen
import com.dorronex.airparcel.desktop.ui.TextParcelScreenState
import com.dorronex.airparcel.desktop.ui.UiState
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test a job, through AppState as main() creates it, against the stand-in. */
class JobsTest {
    /**
     * Reads the system clipboard as a string. Toolkit throws HeadlessException when AWT runs
     * headless.
     */
    private fun clipboard() = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor)

    @Test
    fun `J2 sign-in stores the account and refresh token, mode 600`() {
        val t = TestApp().signIn("alice@example.com")
        assertEquals("alice@example.com", t.state.account?.email)
        val stored = t.home.resolve(".airparcel/account.json")
        // The raw JSON is searched for the refreshToken key and the e-mail rather than parsed.
        assertTrue(Files.readString(stored).let { "\"refreshToken\"" in it && "alice@example.com" in it })
        // "rw-------" means only the owner can read the stored refresh token.
        // getPosixFilePermissions needs a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(stored)))
    }

    @Test
    fun `J3 restore shows the stored account and cached list at once, then signs in silently`() {
        val first = TestApp().signIn()
        first.app.sendFiles(listOf(tempFile("cached.txt", "c".toByteArray())))
        first.awaitMessage("Sent")
        val restored = TestApp(first.home)
        // These asserts run straight after construction, before awaitReady, so the account and
        // list must come from the home folder without any network wait.
        assertEquals(first.state.account, restored.state.account)
        assertEquals(listOf("cached.txt"), restored.state.files.map { it.name })
        restored.awaitReady()
    }

    @Test
    fun `J3 a dead stored token falls back to signed out`() {
        val home = newHome()
        Files.createDirectories(home.resolve(".airparcel"))
        // The account is read from this file at first, then await waits until the failed silent
        // sign-in with the token "dead" clears it.
        Files.writeString(home.resolve(".airparcel/account.json"), """{"refreshToken":"dead","email":"a@b.c","uid":"u1"}""")
        val t = TestApp(home)
        assertEquals("a@b.c", t.state.account?.email)
        await("signed out") { t.state.account == null }
    }

    @Test
    fun `J4 sign-out removes the stored account and resets the state`() {
        val t = TestApp().signIn()
        t.onMain { t.app.signOut() }
        // Sign-out must leave exactly the default UiState, so any field added to UiState has to be
        // reset by signOut too.
        assertEquals(UiState(), t.state)
        assertFalse(Files.exists(t.home.resolve(".airparcel/account.json")))
    }

    @Test
    fun `J5 refresh lists parcels newest first and caches them per uid`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        val phone = OtherDevice(email)
        phone.upload("older.txt", "1")
        // The 5 ms pause gives the two uploads different times, so newest-first order is decided.
        Thread.sleep(5)
        phone.upload("newer.txt", "2")
        t.app.refreshFiles()
        await("list") { t.state.files.size == 2 && !t.state.busy }
        assertEquals(listOf("newer.txt", "older.txt"), t.state.files.map { it.name })
        val cache = Files.readString(t.home.resolve(".airparcel/parcel-list-${phone.uid}.json"))
        // The check fails if either name is absent (an index of -1 empties or misses the range) or
        // if newer.txt comes second.
        assertTrue(cache.indexOf("newer.txt") in 0 until cache.indexOf("older.txt"))
    }

    @Test
    fun `J6 J7 sending files uploads each with a delivery event`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        // b.bin is 3000 bytes of 0 to 255 repeating. The size check below compares the stored size
        // as the string "3000".
        t.app.sendFiles(listOf(tempFile("a.txt", "A".toByteArray()), tempFile("b.bin", ByteArray(3000) { it.toByte() })))
        t.awaitMessage("Sent 2 files")
        assertFalse(t.state.busy)
        val phone = OtherDevice(email)
        val files = phone.files()
        assertEquals(setOf("a.txt", "b.bin"), files.map { it.name }.toSet())
        // Every uploaded id must have a delivery event and no event may name another file. As
        // sets, a duplicate event would go unnoticed.
        assertEquals(files.map { it.id }.toSet(), phone.eventFileIds().toSet())
        assertEquals("3000", files.first { it.name == "b.bin" }.size)
    }

    @Test
    fun `J8 cancelling a send deletes the upload left behind`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        val phone = OtherDevice(email)
        // Holding the stand-in's lock keeps the upload waiting there until the send is cancelled.
        synchronized(TestEnv.stub) {
            t.app.sendFiles(listOf(tempFile("orphan.bin", ByteArray(100_000))))
            await("cancellable") { t.state.busyCancellable }
            Thread.sleep(500)
            // cancelUpload runs before the block releases TestEnv.stub.
            t.onMain { t.app.cancelUpload() }
        }
        assertFalse(t.state.busy || t.state.busyCancellable)
        t.awaitMessage("Sending cancelled")
        // The orphan is first seen stored, then gone, which shows the cleanup removes an upload
        // that did reach the server.
        await("orphan stored") { phone.files().any { it.name == "orphan.bin" } }
        await("orphan deleted") { phone.files().isEmpty() }
        assertTrue(phone.eventFileIds().isEmpty())
    }

    @Test
    fun `J9 J10 a composed text parcel is sent, and a long one is downloaded when opened`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        // The leading blank line and the slash test naming: the parcel comes out as "Notes-today",
        // with leading whitespace dropped and "/" turned into "-".
        val body = "  \nNotes/today\n" + "x".repeat(150_000)
        t.onMain { t.app.startComposeText() }
        t.app.sendText(body)
        t.awaitMessage("Sent")
        // A finished send closes the compose screen, leaving textParcel null.
        assertNull(t.state.textParcel)
        val parcel = t.file("Notes-today")
        assertTrue(parcel.isTextParcel)
        // description holds only the first 100,000 of more than 150,000 characters. Opening must
        // therefore download the full text.
        assertEquals(100_000, parcel.description?.length)
        t.onMain { t.app.openTextParcel(parcel) }
        await("full text") { t.state.textParcel?.isLoading == false }
        assertEquals(body.trimEnd(), t.state.textParcel?.text)
    }

    @Test
    fun `J10 J11 a tap opens its link, a quick tap elsewhere opens its own, and a double tap edits`() {
        val opened = Collections.synchronizedList(mutableListOf<String>())
        var edits = 0
        val state = TextParcelScreenState("id", "https://a.example\n\n\n\nhttps://b.example", isEditing = false)
        val scene = ImageComposeScene(600, 400) {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler { override fun openUri(uri: String) { opened += uri } }) {
                // Of the lambdas, only the one in the sixth argument position does anything, and
                // it counts edits.
                TextParcelScreen(state, {}, {}, {}, {}, { edits++ }, {}, {})
            }
        }
        scene.render()
        var time = System.currentTimeMillis()
        // The text starts below the 64 dp top bar and 16 dp padding; its lines are 24 dp high.
        fun tap(line: Int, after: Long) {
            time += after
            scene.sendPointerEvent(PointerEventType.Press, Offset(40f, 92f + 24 * line), timeMillis = time)
            scene.sendPointerEvent(PointerEventType.Release, Offset(40f, 92f + 24 * line), timeMillis = time + 20)
        }
        tap(0, 0)
        // This tap comes 100 ms after the first but on another line, and must open its own link
        // rather than count as a double tap.
        tap(4, 100)
        await("both links") { opened.size == 2 }
        assertEquals(listOf("https://a.example", "https://b.example"), opened)
        // Waiting 1000 ms first separates this pair from the earlier taps. Two taps 100 ms apart
        // on one line then form a double tap, which edits and opens nothing, so opened stays at 2.
        tap(0, 1000)
        tap(0, 100)
        await("edit") { edits == 1 }
        assertEquals(2, opened.size)
        scene.close()
    }

    @Test
    fun `J11 editing updates the text parcel in place, and Back cancels an edit`() {
        val t = TestApp().signIn()
        t.app.sendText("first")
        t.awaitMessage("Sent")
        val parcel = t.file("first")
        // Begin and then cancel in one main-thread block must leave editing off.
        t.onMain { t.app.openTextParcel(parcel); t.app.beginEditText(); t.app.cancelEditText() }
        assertEquals(false, t.state.textParcel?.isEditing)
        t.onMain { t.app.beginEditText() }
        t.app.sendText("second\nline")
        t.awaitMessage("Updated")
        // The edit keeps the same file id, and the list holds only that file, now named after the
        // new first line.
        assertEquals(listOf(parcel.id), t.state.files.map { it.id })
        assertEquals("second", t.state.files[0].name)
        assertEquals("second\nline", runBlocking { t.app.drive.downloadText(parcel.id) })
    }

    @Test
    fun `J12 J13 copy from the row and the screen, and share, put the text on the clipboard`() {
        val t = TestApp().signIn()
        t.app.sendText("copy me")
        t.awaitMessage("Sent")
        t.onMain { t.app.copyTextParcel(t.file("copy me")) }
        // The clipboard must already hold the text when onMain returns, while the Copied message
        // is awaited afterwards.
        assertEquals("copy me", clipboard())
        t.awaitMessage("Copied")
        // shareText puts its argument, not the open parcel's text, on the clipboard.
        // copyCurrentTextParcel then copies the open parcel's text.
        t.onMain { t.app.openTextParcel(t.file("copy me")); t.app.shareText("shared") }
        assertEquals("shared", clipboard())
        t.onMain { t.app.copyCurrentTextParcel() }
        assertEquals("copy me", clipboard())
    }

    @Test
    fun `J14 J16 deleting a parcel removes it and its delivery events`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        t.app.sendText("text parcel")
        t.awaitMessage("Sent")
        t.app.sendFiles(listOf(tempFile("file.txt", "f".toByteArray())))
        await("two parcels") { t.state.files.size == 2 && !t.state.busy }
        // Deleting from the open text screen closes it at once, while the list only shrinks later.
        t.onMain { t.app.openTextParcel(t.file("text parcel")); t.app.deleteCurrentTextParcel() }
        assertNull(t.state.textParcel)
        await("text deleted") { t.state.files.size == 1 && !t.state.busy }
        t.app.deleteFile(t.file("file.txt"))
        await("file deleted") { t.state.files.isEmpty() && !t.state.busy }
        val phone = OtherDevice(email)
        assertTrue(phone.files().isEmpty() && phone.eventFileIds().isEmpty())
    }

    @Test
    fun `J15 receiving saves the bytes, then offers to delete or keep the parcel`() {
        val t = TestApp().signIn()
        // 200,000 bytes of (i * 7) wrapped to a byte, so a truncated or reordered copy fails
        // assertArrayEquals.
        val bytes = ByteArray(200_000) { (it * 7).toByte() }
        t.app.sendFiles(listOf(tempFile("photo.jpg", bytes), tempFile("doc.pdf", bytes)))
        t.awaitMessage("Sent 2 files")
        val target = Files.createTempDirectory("out").resolve("saved.jpg")
        t.app.receiveTo(t.file("photo.jpg"), target.toFile())
        t.awaitMessage("Saved")
        assertArrayEquals(bytes, Files.readAllBytes(target))
        assertEquals("photo.jpg", t.state.deleteConfirmation?.fileName)
        t.onMain { t.app.keepSavedParcel() }
        assertNull(t.state.deleteConfirmation)
        // The second receive writes to the same saved.jpg, truncating it first.
        t.app.receiveTo(t.file("doc.pdf"), target.toFile())
        await("dialog") { t.state.deleteConfirmation != null }
        // Confirming deletes doc.pdf, the parcel just saved, so only photo.jpg remains.
        t.onMain { t.app.confirmDeleteSavedParcel() }
        await("deleted") { t.state.files.map { it.name } == listOf("photo.jpg") && !t.state.busy }
    }

    @Test
    fun `J17 delete all empties Drive and the delivery events`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        t.app.sendFiles(listOf(tempFile("a", "a".toByteArray()), tempFile("b", "b".toByteArray())))
        t.awaitMessage("Sent 2 files")
        t.app.deleteAllFiles()
        t.awaitMessage("All files deleted")
        val phone = OtherDevice(email)
        assertTrue(t.state.files.isEmpty() && phone.files().isEmpty() && phone.eventFileIds().isEmpty())
    }

    @Test
    fun `J18 another device's send and text edit show up at once`() {
        val email = TestEnv.newEmail()
        val t = TestApp().signIn(email)
        val phone = OtherDevice(email)
        val text = phone.upload("memo", "memo", mapOf("kind" to "text"))
        t.awaitMessage("New file arrived: memo")
        assertEquals(listOf("memo"), t.state.files.map { it.name })
        runBlocking {
            // The content is updated and a delivery event with updated = true is posted. The
            // message and the new description are expected only after that event.
            phone.drive.updateFile(text.id, "memo", "text/plain", 3, { "new".byteInputStream() }, "new")
            phone.firestore.postDeliveryEvent(text.id, "phone", updated = true, kind = "text")
        }
        t.awaitMessage("Text has been updated")
        assertEquals("new", t.state.files[0].description)
    }

    @Test
    fun `J19 Japanese texts when the JVM language is ja, English otherwise`() {
        assertEquals("Sent", com.dorronex.airparcel.desktop.ui.L.msgSentSingle)
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.JAPAN)
        try {
            val jars = arrayOf(Strings::class.java, Unit::class.java).map { it.protectionDomain.codeSource.location }
            // A loader with a null parent and only the app's and the Kotlin standard library's
            // code locations loads fresh copies of the classes. StringsKt's getL is therefore
            // evaluated again under Locale.JAPAN, while the copy already loaded here stays
            // English.
            URLClassLoader(jars.toTypedArray(), null).use { loader ->
                val strings = loader.loadClass("com.dorronex.airparcel.desktop.ui.StringsKt").getMethod("getL").invoke(null)
                assertEquals("送りました", strings.javaClass.getMethod("getMsgSentSingle").invoke(strings))
            }
        } finally {
            // Restoring in finally keeps later tests in the same JVM on the original locale.
            Locale.setDefault(saved)
        }
    }

    @Test
    fun `J20 a Drive failure shows as Error and clears the busy state`() {
        val t = TestApp().signIn()
        val target = Files.createTempFile("gone", ".bin").toFile()
        // An id with no stored file makes the download fail with HTTP 404. The error must reach
        // the user as a message and clear busy and busyMessage.
        t.app.receiveTo(DriveFile(id = "missing", name = "gone.bin"), target)
        t.awaitMessage("Error: Drive download failed: HTTP 404")
        assertFalse(t.state.busy)
        assertNull(t.state.busyMessage)
    }
}
