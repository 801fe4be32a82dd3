/*
 * Keeps each account's list of DriveFile entries as JSON in the app directory, one file per uid.
 * load and save do their file work on the IO dispatcher, while loadSync reads on the caller's
 * thread. soleCachedUid reads the uid back out of the file name that fileFor builds.
 */
package com.dorronex.airparcel.desktop.data

import com.dorronex.airparcel.desktop.core.AppDirs
import com.dorronex.airparcel.desktop.drive.DriveFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class ParcelListCache {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun load(uid: String): List<DriveFile> = withContext(Dispatchers.IO) {
        loadSync(uid)
    }

    fun loadSync(uid: String): List<DriveFile> {
        val file = fileFor(uid)
        if (!Files.exists(file)) return emptyList()
        // A file that cannot be read or decoded gives an empty list, just as a missing file does.
        return runCatching {
            json.decodeFromString(ListSerializer(DriveFile.serializer()), Files.readString(file))
        }.getOrDefault(emptyList())
    }

    suspend fun save(uid: String, files: List<DriveFile>) = withContext(Dispatchers.IO) {
        val file = fileFor(uid)
        // The list is written to a sibling .tmp file and then moved over the target, so a failed
        // write leaves the old list in place.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, json.encodeToString(ListSerializer(DriveFile.serializer()), files))
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * The uid of the single cached account, or null when there are zero or more than one.
     */
    fun soleCachedUid(): String? {
        val names = runCatching {
            Files.list(AppDirs.dir).use { stream ->
                stream.map { it.fileName.toString() }.filter { it.startsWith("parcel-list-") && it.endsWith(".json") }.toList()
            }
        }.getOrDefault(emptyList())
        // A failed directory listing counts as zero files, so it also gives null.
        if (names.size != 1) return null
        return names.first().removePrefix("parcel-list-").removeSuffix(".json")
    }

    /**
     * Every character other than a letter, digit, '-' or '_' is dropped, so "a.b/c" maps to
     * "parcel-list-abc.json". Two uids that differ only in such characters share one file.
     */
    private fun fileFor(uid: String) = AppDirs.file("parcel-list-" + uid.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".json")
}
