/*
 * Renders the signed-in UI from a UiState snapshot and turns user actions into the callbacks; only
 * menu and dialog visibility is kept as local remembered state. The top bar shows the app name and
 * the account e-mail, with Refresh and a menu holding Delete all and Sign out. The bottom bar's
 * Send opens a menu choosing between a file and a text. The body shows an empty-state message or a
 * lazy list whose rows come from ParcelScreenItem. Single and bulk deletes pass through
 * confirmation dialogs before onDelete or onDeleteAll runs. ParcelRow draws one parcel, and
 * formatSize gives its size.
 */
package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorronex.airparcel.desktop.drive.DriveFile
import java.text.DateFormat
import java.util.Date

/** The signed-in screen: the parcel list with its top bar, and the Send bar at the bottom. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParcelScreen(
    state: UiState,
    onSend: () -> Unit,
    onCompose: () -> Unit,
    onOpenTextParcel: (DriveFile) -> Unit,
    onDownload: (DriveFile) -> Unit,
    onCopyTextParcel: (DriveFile) -> Unit,
    onDelete: (DriveFile) -> Unit,
    onDeleteAll: () -> Unit,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
) {
    val files = state.files
    // fileToDelete is handed to ParcelScreenItem as a holder, not a delegated var. Whenever it
    // becomes non-null, the single-delete dialog below appears.
    val fileToDelete = remember { mutableStateOf<DriveFile?>(null) }
    // These flags live only in this composition and reset if ParcelScreen leaves and re-enters the
    // tree.
    var menuExpanded by remember { mutableStateOf(false) }
    var sendMenuExpanded by remember { mutableStateOf(false) }
    var confirmDeleteAll by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            Text(L.appName)
                            // A null account or e-mail leaves only the app name in the title.
                            state.account?.email?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    },
                    actions = {
                        IconButton(onClick = onRefresh, enabled = !state.busy) {
                            // Refresh is disabled while state.busy is true, so a refresh can't be
                            // started on top of running work.
                            Icon(Icons.Default.Refresh, L.actionRefresh)
                        }
                        Box {
                            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, L.actionMore) }
                            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                                // Delete all only closes the menu and raises confirmDeleteAll;
                                // onDeleteAll runs from the dialog below.
                                DropdownMenuItem(
                                    text = { Text(L.actionDeleteAll) },
                                    onClick = { menuExpanded = false; confirmDeleteAll = true },
                                    enabled = !state.busy,
                                )
                                // Sign out stays enabled while busy and calls onSignOut directly,
                                // with no confirmation.
                                DropdownMenuItem(
                                    text = { Text(L.signOut) },
                                    onClick = { menuExpanded = false; onSignOut() },
                                )
                            }
                        }
                    },
                )
                // A 2 dp bar under the top bar signals work without covering the list.
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
            }
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                Box(Modifier.fillMaxWidth().height(72.dp), contentAlignment = Alignment.Center) {
                    // The inner Box anchors the send menu to the Button.
                    Box {
                        // Send opens a menu rather than acting, and is disabled while busy.
                        Button(onClick = { sendMenuExpanded = true }, enabled = !state.busy) {
                            Icon(Icons.AutoMirrored.Filled.Send, null)
                            Spacer(Modifier.width(8.dp))
                            Text(L.actionSend)
                        }
                        DropdownMenu(expanded = sendMenuExpanded, onDismissRequest = { sendMenuExpanded = false }) {
                            // Each entry closes the menu first; File calls onSend and Text calls
                            // onCompose.
                            DropdownMenuItem(text = { Text(L.sendTypeFile) }, onClick = { sendMenuExpanded = false; onSend() })
                            DropdownMenuItem(text = { Text(L.sendTypeText) }, onClick = { sendMenuExpanded = false; onCompose() })
                        }
                    }
                }
            }
        },
    ) { padding ->
        if (files.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(L.boxEmpty, textAlign = TextAlign.Center)
            }
        } else {
            // Built from the current files and callbacks, then invoked for each index inside
            // items.
            val parcelScreenItem = ParcelScreenItem(files, onOpenTextParcel, onCopyTextParcel, onDownload, fileToDelete)
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keys are derived from file ids through ParcelScreenItemKey. Rows therefore
                // follow their file when the list reorders or shrinks, and LazyColumn requires
                // those keys to be unique.
                items(
                    files.size,
                    ParcelScreenItemKey({ it.id }, files),
                    ParcelScreenItemContentType(ParcelScreenItemContentTypeDefault, files),
                ) { index -> parcelScreenItem(this, index) }
            }
        }
    }

    // The message wording depends on isTextParcel. Confirming clears the holder before onDelete,
    // so the dialog is gone before deletion starts.
    fileToDelete.value?.let { file ->
        AlertDialog(
            onDismissRequest = { fileToDelete.value = null },
            title = { Text(L.deleteFileTitle) },
            text = { Text(if (file.isTextParcel) L.deleteTextMessage(file.name) else L.deleteFileMessage(file.name)) },
            confirmButton = {
                TextButton(onClick = { fileToDelete.value = null; onDelete(file) }) { Text(L.deleteConfirm) }
            },
            dismissButton = { TextButton(onClick = { fileToDelete.value = null }) { Text(L.cancel) } },
        )
    }

    if (confirmDeleteAll) {
        // The text-parcel wording is chosen when at least one listed file is a text parcel. files
        // is the snapshot read at the top of this composition.
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            title = { Text(L.deleteAllTitle) },
            text = { Text(if (files.any { it.isTextParcel }) L.deleteAllTextMessage else L.deleteAllMessage) },
            confirmButton = {
                TextButton(onClick = { confirmDeleteAll = false; onDeleteAll() }) { Text(L.deleteConfirm) }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteAll = false }) { Text(L.cancel) } },
        )
    }
}

/** One parcel: name, size and time, Copy (text parcels) or Receive (files), and Delete. */
@Composable
fun ParcelRow(file: DriveFile, onOpen: () -> Unit, onCopyOrReceive: () -> Unit, onDelete: () -> Unit) {
    // The whole row opens the parcel, while the two buttons have their own handlers.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the name column the width the buttons leave, so a long name ellipsizes
        // instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A sortMillis of 0 or less shows no time. Otherwise it is formatted in the JVM's
            // default locale and time zone.
            val time = if (file.sortMillis > 0) DateFormat.getDateTimeInstance().format(Date(file.sortMillis)) else ""
            // Size and time are joined by two spaces, so with no time the line ends in those
            // spaces.
            Text("${formatSize(file.sizeBytes)}  $time", style = MaterialTheme.typography.bodySmall)
        }
        // isTextParcel only picks the label; both labels call onCopyOrReceive.
        TextButton(onClick = onCopyOrReceive) { Text(if (file.isTextParcel) L.actionCopy else L.actionReceive) }
        TextButton(onClick = onDelete) { Text(L.actionDelete) }
    }
    HorizontalDivider()
}

/**
 * Uses binary units: 1023 gives "1023 B", 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB". format
 * uses the default locale, so the decimal separator may be a comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024))
}
