package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Resolves one tap or double tap per call; long presses and drags end it with no callback.
 */
private suspend fun AwaitPointerEventScope.awaitTextGesture(
    latestSingleTap: State<(Offset) -> Unit>,
    latestDoubleTap: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    val touchSlop = viewConfiguration.touchSlop
    val downPosition = down.position
    val downTime = down.uptimeMillis
    var firstUp: PointerInputChange? = down.takeIf { !it.pressed }

    while (firstUp == null) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        // Moving past touch slop before release counts as a drag, so no tap is reported.
        if ((change.position - downPosition).getDistance() > touchSlop) return
        if (!change.pressed) firstUp = change
    }

    // A press held as long as the long-press timeout is not a tap.
    if (firstUp.uptimeMillis - downTime >= viewConfiguration.longPressTimeoutMillis) return
    val secondDown = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
        // Initial pass so the second down is seen before children can act on it.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    }
    val validDoubleTap = secondDown != null &&
        secondDown.uptimeMillis - firstUp.uptimeMillis >= viewConfiguration.doubleTapMinTimeMillis &&
        (secondDown.position - downPosition).getDistance() <= touchSlop * 2
    if (!validDoubleTap) {
        latestSingleTap.value.invoke(downPosition)
        return
    }

    latestDoubleTap.value.invoke()
    secondDown.consume()

    // Consume the rest of the second gesture until every pointer is released.
    if (!secondDown.pressed) return
    // Swallows the second tap's remaining events so children never see its release.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { it.consume() }
        if (event.changes.all { !it.pressed }) break
    }
}
