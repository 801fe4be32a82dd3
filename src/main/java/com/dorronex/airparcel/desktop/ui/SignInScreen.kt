/*
 * Lays out the signed-out screen: app name, tagline, the Google sign-in button and a small hint
 * line, stacked and centered in a column padded by 32 dp.
 */
package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shown while signed out; the button is disabled while a sign-in is running. */
@Composable
fun SignInScreen(onSignIn: () -> Unit, isLoading: Boolean) {
    // spacedBy with CenterVertically both keeps 16 dp between items and centers the whole group
    // vertically.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(L.appName, style = MaterialTheme.typography.headlineLarge)
        Text(L.signInTagline, style = MaterialTheme.typography.bodyLarge)
        // onSignIn can only fire while isLoading is false, so this button can't start a second
        // sign-in while one is running.
        Button(onClick = onSignIn, enabled = !isLoading) { Text(L.signInWithGoogle) }
        Text(L.signInBrowserHint, style = MaterialTheme.typography.bodySmall)
    }
}
