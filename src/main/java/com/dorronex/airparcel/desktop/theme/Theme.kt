/*
 * Defines one fixed dark Material 3 palette and a composable wrapper that applies it. The wrapper
 * also fills the available space with a background-colored surface, so everything composed inside
 * inherits these colors. No light palette or system-theme switch exists.
 */
package com.dorronex.airparcel.desktop.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Roles left out here, such as tertiary, keep darkColorScheme's defaults, so only these fifteen
 * slots are customized.
 */
private val AirParcelColors = darkColorScheme(
    primary = Color(0xFF8AB4F8),
    onPrimary = Color(0xFF00174C),
    primaryContainer = Color(0xFF1F3760),
    onPrimaryContainer = Color(0xFFD6E2FF),
    secondary = Color(0xFF9CCC9C),
    onSecondary = Color(0xFF003914),
    surface = Color(0xFF15171B),
    surfaceVariant = Color(0xFF22252B),
    onSurface = Color(0xFFE3E3E6),
    onSurfaceVariant = Color(0xFFBDC1C9),
    background = Color(0xFF0E0F12),
    onBackground = Color(0xFFE3E3E6),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    outline = Color(0xFF3A3E46),
)

@Composable
fun AirParcelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AirParcelColors) {
        // The Surface sits inside MaterialTheme so colorScheme.background resolves to this
        // palette, and its default content color then becomes onBackground for text inside.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content,
        )
    }
}
