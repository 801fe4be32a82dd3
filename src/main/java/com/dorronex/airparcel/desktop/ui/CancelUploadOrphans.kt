package com.dorronex.airparcel.desktop.ui

import kotlinx.coroutines.delay

/**
 * Looks for files left behind under [orphanKey] and removes them. Checks up to six times, first
 * after 2 seconds and then every 5 seconds. On the first check that finds files carrying the key,
 * they are all deleted, the file list is refreshed and the search stops. Errors are swallowed, and
 * the file list is refreshed once more at the end in any case.
 */
internal suspend fun AppState.cancelUploadOrphans(orphanKey: String?) {
    runCatching {
        if (orphanKey != null) {
            // Total wait is 27 seconds, 2,000 ms then five waits of 5,000 ms; files appearing
            // after the last check are not removed.
            val graceMs = longArrayOf(2_000, 5_000, 5_000, 5_000, 5_000, 5_000)
            for (delayMs in graceMs) {
                delay(delayMs)
                val orphans = drive.findByUploadKey(orphanKey)
                if (orphans.isNotEmpty()) {
                    orphans.forEach { drive.delete(it.id) }
                    refreshFilesInternal()
                    break
                }
            }
        }
    }
    // Outside the first runCatching, so it runs even when the key is null or a check threw.
    runCatching { refreshFilesInternal() }
}
