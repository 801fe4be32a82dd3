package com.dorronex.airparcel.desktop.ui

private const val TEXT_PARCEL_FALLBACK_NAME = "text"

internal const val TEXT_DESCRIPTION_LIMIT = 100_000

/**
 * Builds the file name for a parcel sent as text: the text's first non-blank
 * line, trimmed, with path separators replaced by '-' and NUL by a space,
 * cut to 200 characters. Falls back to "text" when nothing is left.
 */
internal fun textParcelFileName(text: String): String {
    val firstNonBlank = text.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotEmpty() }
        .orEmpty()
    val name = firstNonBlank
        .replace('/', '-')
        .replace('\\', '-')
        .replace('\u0000', ' ')
        .take(200)
    // ifBlank also catches a line made only of NUL characters, since each becomes a space after
    // replacement.
    return name.ifBlank { TEXT_PARCEL_FALLBACK_NAME }
}
