package com.dorronex.airparcel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.dorronex.airparcel.desktop.theme.AirParcelTheme
import com.dorronex.airparcel.desktop.ui.AppState
import com.dorronex.airparcel.desktop.ui.BusyOverlay
import com.dorronex.airparcel.desktop.ui.DeleteAfterSaveDialog
import com.dorronex.airparcel.desktop.ui.ParcelScreen
import com.dorronex.airparcel.desktop.ui.SignInScreen
import com.dorronex.airparcel.desktop.ui.TextParcelScreen
import com.dorronex.airparcel.desktop.ui.L

import java.awt.FileDialog
import java.awt.Taskbar
import java.awt.datatransfer.DataFlavor
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

fun main() {
    setDockIcon()
    application {
        val appState = remember { AppState() }
        Window(
            onCloseRequest = ::exitApplication,
            title = "AirParcel",
            icon = painterResource("icon.png"),
            state = rememberWindowState(width = 960.dp, height = 680.dp),
        ) {
            AirParcelTheme { App(appState, window) }
        }
    }
}

/**
 * Sets the Dock / taskbar icon from the bundled `/icon.png`, where the
 * platform supports it. Any failure is ignored.
 */
private fun setDockIcon() {
    // Any exception from the Taskbar or image loading is swallowed, so an icon problem never stops
    // startup.
    runCatching {
        // Both checks are needed: the Taskbar itself can be supported while setting its icon image
        // is not.
        if (!Taskbar.isTaskbarSupported() || !Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            return@runCatching
        }
        // An anonymous object supplies a Class for resource lookup, as a top-level function has no
        // enclosing class of its own; a missing resource leaves the default icon in place.
        val icon = object {}.javaClass.getResourceAsStream("/icon.png")
            ?.use { ImageIO.read(it) } ?: return@runCatching
        Taskbar.getTaskbar().iconImage = icon
    }
}

@Composable
private fun App(appState: AppState, window: ComposeWindow) {
    val state by appState.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The Unit key starts this collector once for the life of App, and each message waits until
    // its snackbar is dismissed before the next one shows.
    LaunchedEffect(Unit) {
        appState.messages.collect { message ->
            snackbar.showSnackbar(message)
        }
    }

    if (state.account == null) {
        SignInScreen(onSignIn = appState::signIn, isLoading = state.busyMessage != null)
    } else {
        // A text parcel takes over the screen (but not the snackbar/busy overlays below).
        val textParcel = state.textParcel
        if (textParcel != null) {
            TextParcelScreen(
                state = textParcel,
                onSend = appState::sendText,
                onCopy = appState::copyCurrentTextParcel,
                onShare = appState::shareText,
                onDelete = appState::deleteCurrentTextParcel,
                onEdit = appState::beginEditText,
                onCancelEdit = appState::cancelEditText,
                onClose = appState::closeTextParcel,
            )
        } else {
        // Files dropped onto the window are sent through Compose's desktop drag-and-drop target.
        var dragOver by remember { mutableStateOf(false) }
        // Remembering the target keeps the same instance across recompositions, so the drag state
        // it writes to is not reset mid-drag.
        val dropTarget = remember {
            object : DragAndDropTarget {
                override fun onEntered(event: DragAndDropEvent) { dragOver = true }
                override fun onExited(event: DragAndDropEvent) { dragOver = false }
                /**
                 * Resetting on both exit and end clears the overlay when a drag leaves the window
                 * or is cancelled without a drop.
                 */
                override fun onEnded(event: DragAndDropEvent) { dragOver = false }
                override fun onDrop(event: DragAndDropEvent): Boolean {
                    dragOver = false
                    val files = event.droppedFiles()
                    // Returning false reports the drop as not accepted, so nothing is sent for it.
                    if (files.isEmpty()) return false
                    appState.sendFiles(files)
                    return true
                }
            }
        }
        Box(
            Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dropTarget),
            contentAlignment = Alignment.TopStart,
        ) {
            ParcelScreen(
                state = state,
                onSend = { scope.launch { pickFilesToSend(window).let(appState::sendFiles) } },
                onCompose = appState::startComposeText,
                onOpenTextParcel = appState::openTextParcel,
                onDownload = { file ->
                    scope.launch {
                        // The picker suspends until the panel closes; a cancelled save (null
                        // destination) receives nothing.
                        val destination = pickSaveLocation(window, file.name)
                        destination?.let { appState.receiveTo(file, it) }
                    }
                },
                onCopyTextParcel = appState::copyTextParcel,
                onDelete = appState::deleteFile,
                onDeleteAll = appState::deleteAllFiles,
                onRefresh = appState::refreshFiles,
                onSignOut = appState::signOut,
            )
            // Placed last = drawn above ParcelScreen, shown while files are being dragged
            // over the window. Dropping still works through the target attached above.
            if (dragOver) DropOverlay()
        }

        // Asks whether a saved parcel should be deleted or kept.
        state.deleteConfirmation?.let { parcel ->
            DeleteAfterSaveDialog(
                parcel,
                onConfirm = appState::confirmDeleteSavedParcel,
                onKeep = appState::keepSavedParcel,
            )
        }
        }
    }

    // This sits outside the signed-in branch, so the busy overlay also covers the sign-in screen
    // while it is loading.
    state.busyMessage?.let { message ->
        BusyOverlay(
            message = message,
            onCancel = appState::cancelUpload.takeIf { state.busyCancellable },
        )
    }

    // Snackbars anchor to the space above the tab bar once signed in.
    Box(Modifier.fillMaxSize().padding(bottom = if (state.account != null) 72.dp else 0.dp), contentAlignment = Alignment.BottomCenter) {
        // Declared last, the snackbar host draws above the screens and the busy overlay.
        SnackbarHost(snackbar)
    }
}

/** Shown over the window while files are being dragged onto it. */
@Composable
private fun DropOverlay() {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
            .padding(12.dp)
            .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Card {
            Text(
                L.dropToSend,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Extracts the dropped file list from a drag-and-drop event on Desktop, so it
 * can be handed to the same upload pipeline as manually-picked files
 * ([AppState.sendFiles]). Only regular files are kept. Returns an empty list
 * for non-file drops (e.g. dragged text or links), which just aren't acted on.
 */
private fun DragAndDropEvent.droppedFiles(): List<File> {
    val transferable = awtTransferable
    // Non-file drops such as text or links fail this check and yield an empty list, so onDrop
    // returns false for them.
    if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
    @Suppress("UNCHECKED_CAST")
    val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
    // Directories and other non-regular entries are dropped, so a folder on its own yields an
    // empty list and the drop is refused.
    return files.filter { it.isFile }
}

/**
 * Desktop multi-file picker using the system file dialog (`FileDialog.LOAD`).
 * Returns an empty list when nothing was chosen.
 */
private suspend fun pickFilesToSend(window: ComposeWindow): List<File> = withContext(Dispatchers.Swing) {
    val dialog = FileDialog(window, L.sendDialogTitle, FileDialog.LOAD)
    dialog.isMultipleMode = true
    // A modal FileDialog blocks inside setVisible until the user closes it, which is why this runs
    // on the Swing dispatcher rather than on a background thread.
    dialog.isVisible = true
    // The files property can be null, so that case falls back to an empty list; with multiple mode
    // on, every selected file is returned in one array.
    dialog.files?.toList() ?: emptyList()
}

/**
 * Uses the system's native save panel (`FileDialog.SAVE`) to pick where a
 * downloaded parcel lands on disk, or returns null when cancelled.
 *
 * [suggestedName] pre-fills the destination filename so the panel opens showing
 * the parcel's own name (e.g. `Invoice.pdf`) instead of a blank prompt. The
 * panel is still fully editable — this is only a default, not a lock-in.
 */
private suspend fun pickSaveLocation(window: ComposeWindow, suggestedName: String): File? =
    withContext(Dispatchers.Swing) {
        val dialog = FileDialog(window, L.saveDialogTitle, FileDialog.SAVE)
        dialog.file = suggestedName
        dialog.isVisible = true
        // A null file means the panel was cancelled, so no download destination is produced.
        val name = dialog.file ?: return@withContext null
        // The directory and name come back separately and are joined here; the name is whatever
        // the user typed, not necessarily the suggested one.
        File(dialog.directory, name)
    }
