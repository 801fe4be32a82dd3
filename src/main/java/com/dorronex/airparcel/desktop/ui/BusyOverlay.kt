/*
 * Draws a modal busy indicator: a half-transparent black layer over the whole parent, with a
 * centered card holding a spinner, the message and, when onCancel is given, a Cancel button.
 */
package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A scrim over the window that takes all clicks, with a spinner, [message] and an optional Cancel. */
@Composable
fun BusyOverlay(message: String, onCancel: (() -> Unit)?) {
    // The empty click handler with a null indication consumes presses without a ripple. Because
    // the layer fills the parent, nothing underneath can be clicked.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Card {
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The progress indicator is indeterminate, since no progress value is passed.
                CircularProgressIndicator()
                Text(message)
                // A null onCancel renders no button, leaving the overlay with no way out until the
                // caller removes it.
                if (onCancel != null) TextButton(onClick = onCancel) { Text(L.cancel) }
            }
        }
    }
}
