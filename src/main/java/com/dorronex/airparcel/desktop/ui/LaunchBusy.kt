package com.dorronex.airparcel.desktop.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs [block] as an AppState operation: [message] shows the busy state and then clears it.
 * Failures of [block] are reported through emitError.
 */
internal suspend fun AppState.launchBusy(message: String?, block: suspend () -> Unit) {
    if (message != null) _state.update { it.copy(busyMessage = message) }
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        emitError(t)
    } finally {
        // In finally, so the busy label clears after failure or cancellation too.
        if (message != null) _state.update { it.copy(busyMessage = null) }
    }
}
