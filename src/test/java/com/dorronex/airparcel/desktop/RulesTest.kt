/*
 * Unit tests for pure helpers and data rules: how a text parcel gets its file name, which parts of
 * a text become links, how a DriveFile reports its kind, preview and sort time, how the parcel
 * list cache stores and reads back each user's list, and when tokens count as expired. Only the
 * cache test touches the disk, and it first calls newHome so its files go into a fresh temporary
 * user.home.
 */
package com.dorronex.airparcel.desktop

import androidx.compose.ui.text.SpanStyle
import com.dorronex.airparcel.desktop.auth.FirebaseSession
import com.dorronex.airparcel.desktop.auth.GoogleTokens
import com.dorronex.airparcel.desktop.data.ParcelListCache
import com.dorronex.airparcel.desktop.drive.DriveFile
import com.dorronex.airparcel.desktop.ui.annotatedTextWithLinks
import com.dorronex.airparcel.desktop.ui.textParcelFileName
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules that the jobs rest on. */
class RulesTest {
    @Test
    fun `text parcel file name is the first non-blank line, made safe`() {
        // Leading blank lines are skipped, and the first line with content is trimmed.
        assertEquals("Hello", textParcelFileName("\n   \n  Hello  \nworld"))
        // Slash and backslash become hyphens and the NUL character becomes a space, so a/b\c NUL d
        // gives "a-b-c d".
        assertEquals("a-b-c d", textParcelFileName("a/b\\c\u0000d"))
        // A 300-character line is cut to 200 characters.
        assertEquals(200, textParcelFileName("x".repeat(300)).length)
        // Input with nothing left after blanks and NULs are dropped falls back to the name "text".
        assertEquals("text", textParcelFileName(" \n\u0000\u0000\n"))
    }

    @Test
    fun `links are found for URLs, www and e-mail, without trailing punctuation`() {
        val text = "See https://a.com/x?y=1, www.b.org. Mail me@c.co.jp! plain.text"
        // Each span style's start and end are read back out of the text, so this gives the linked
        // substrings in order.
        val links = annotatedTextWithLinks(text, SpanStyle()).let { s -> s.spanStyles.map { s.text.substring(it.start, it.end) } }
        // The trailing comma, period and exclamation mark stay outside the links, and plain.text
        // gets no link because it has no scheme, www prefix or @.
        assertEquals(listOf("https://a.com/x?y=1", "www.b.org", "me@c.co.jp"), links)
        // Linking only adds styles and leaves the text unchanged.
        assertEquals(text, annotatedTextWithLinks(text, SpanStyle()).text)
    }

    @Test
    fun `DriveFile kind, preview and sort time`() {
        val file = DriveFile(id = "1", name = "n.txt")
        assertTrue(file.copy(appProperties = mapOf("kind" to "text")).isTextParcel)
        // The kind value is matched case-sensitively, and a file with no appProperties is not a
        // text parcel.
        assertFalse(file.copy(appProperties = mapOf("kind" to "Text")).isTextParcel)
        assertFalse(file.isTextParcel)
        // A blank description falls back to the file name.
        assertEquals("n.txt", file.copy(description = "  ").textPreview)
        assertEquals("body", file.copy(description = "body").textPreview)
        assertEquals(1_000L, file.copy(createdTime = "1970-01-01T00:00:01Z").sortMillis)
        // modifiedTime wins over createdTime when both parse, and an unparsable or missing time
        // with no other time gives 0.
        assertEquals(2_000L, file.copy(createdTime = "1970-01-01T00:00:01Z", modifiedTime = "1970-01-01T00:00:02Z").sortMillis)
        assertEquals(0L, file.copy(modifiedTime = "yesterday").sortMillis)
        assertEquals(0L, file.sortMillis)
    }

    @Test
    fun `parcel list cache round trip, corrupt file and sole cached uid`() {
        val home = newHome()
        val cache = ParcelListCache()
        assertNull(cache.soleCachedUid())
        val files = listOf(DriveFile(id = "1", name = "a", appProperties = mapOf("kind" to "text")))
        runBlocking { cache.save("u/1", files) }
        assertEquals(files, cache.loadSync("u/1"))
        // The key "u/1" comes back as "u1", and it is the only cached uid.
        assertEquals("u1", cache.soleCachedUid())
        // A corrupt second cache file loads as an empty list, and because it is a second file,
        // there is no sole uid.
        Files.writeString(home.resolve(".airparcel/parcel-list-u2.json"), "{not json")
        assertEquals(emptyList<DriveFile>(), cache.loadSync("u2"))
        assertNull(cache.soleCachedUid())
    }

    @Test
    fun `tokens count as expired within their margin`() {
        val inOneMinute = System.currentTimeMillis() + 60_000
        // The default margin covers a token that is due in one minute, so it already counts as
        // expired, while a 30-second margin does not.
        assertTrue(GoogleTokens("a", "i", null, inOneMinute).isExpired())
        assertFalse(GoogleTokens("a", "i", null, inOneMinute).isExpired(marginSeconds = 30))
        assertTrue(FirebaseSession("u", null, "t", inOneMinute).isExpired())
        assertFalse(FirebaseSession("u", null, "t", inOneMinute).isExpired(marginSeconds = 30))
    }
}
