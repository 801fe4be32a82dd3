package com.dorronex.airparcel.desktop.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks, after a parcel was saved, whether to delete it from the list; dismissing keeps it. */
@Composable
fun DeleteAfterSaveDialog(parcel: SavedParcel, onConfirm: () -> Unit, onKeep: () -> Unit) {
    AlertDialog(
        onDismissRequest = onKeep,
        title = { Text(L.savedTitle) },
        text = { Text(L.deleteAfterSaveMessage(parcel.fileName)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(L.deleteConfirm) } },
        dismissButton = { TextButton(onClick = onKeep) { Text(L.keep) } },
    )
}
