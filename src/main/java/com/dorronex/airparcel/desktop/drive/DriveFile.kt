package com.dorronex.airparcel.desktop.drive

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The Drive metadata fields we need for the list: name, size, and timestamps.
 */
@Serializable
data class DriveFile(
    val id: String,
    val name: String,
    val size: String? = null,
    val mimeType: String? = null,
    val createdTime: String? = null,
    val modifiedTime: String? = null,
    /** Optional description; shown as the preview of text parcels when not blank. */
    val description: String? = null,
    val appProperties: Map<String, String>? = null,
) {
    /** Size in bytes, or 0 when the size is missing or not a number. */
    val sizeBytes: Long get() = size?.toLongOrNull() ?: 0L

    /**
     * True only when appProperties holds kind = "text". A null map, a missing key or any other
     * value gives false, so files without our markers count as ordinary files.
     */
    val isTextParcel: Boolean get() = appProperties?.get(PROP_KIND) == KIND_TEXT

    /** The `description` if not blank, otherwise the filename shown as the preview. */
    val textPreview: String
        get() = description?.takeIf { it.isNotBlank() } ?: name

    /** Best human-readable timestamp available (modified preferred, falls back to created). */
    val displayedTime: String? get() = modifiedTime ?: createdTime

    /** Parsed epoch-millis for sorting; missing or unparseable times give 0. */
    val sortMillis: Long
        get() = displayedTime
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: 0L

    /**
     * These keys and values are matched as exact, case-sensitive strings against appProperties.
     * Renaming one stops older stored files from matching.
     */
    companion object {
        /** Our `appProperties` markers. */
        const val PROP_UPLOADED_BY = "uploadedByDeviceId"
        const val PROP_UPLOAD_KEY = "uploadKey"
        const val PROP_KIND = "kind"
        /**
         * Compared with equality in isTextParcel, so "Text" or " text" is not a text parcel.
         */
        const val KIND_TEXT = "text"
        const val TEXT_MIME = "text/plain"
    }
}
