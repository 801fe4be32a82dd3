/*
 * Launches a coroutine in the app state's scope that listens for event-version changes, remembers
 * the latest version, and refreshes the file list only when a known version changes.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.data.RtdbEvents
import kotlinx.coroutines.launch

fun AppState.startListening(rtdb: RtdbEvents) =
    scope.launch {
        rtdb.listen { newVersion ->
            val oldVersion = lastEventsVersion
            lastEventsVersion = newVersion

            // The first event only records the version; later changes trigger a refresh.
            if (oldVersion == null || oldVersion == newVersion) return@listen

            // Captured before the refresh, so notifyListChanges can compare each file id's earlier
            // displayed time with the refreshed list.
            val oldTimes = _state.value.files.associate { it.id to it.displayedTime }

            refreshFilesInternal()

            notifyListChanges(oldTimes)
        }
    }
