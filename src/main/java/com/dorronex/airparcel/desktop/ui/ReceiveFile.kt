package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.drive.DriveFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.update

// Downloads [file] into [destination], records it as the saved parcel and posts the "saved" message.
internal suspend fun AppState.receiveFile(destination: File, file: DriveFile) {
    // Opening the stream truncates any existing destination; use closes it even when the download
    // throws, skipping the saved state and message.
    FileOutputStream(destination).use { drive.downloadTo(file.id, it) }
    _state.update { it.copy(deleteConfirmation = SavedParcel(file.id, file.name)) }
    _messages.emit(L.msgSaved)
}
