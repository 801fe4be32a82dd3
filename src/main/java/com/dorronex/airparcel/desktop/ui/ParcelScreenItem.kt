/*
 * Renders one row of a lazy list of drive files by index, turning the four callbacks into per-row
 * click handlers for ParcelRow. Text parcels open and copy. Other files are received by the same
 * copy-or-receive action. Delete only stores the file in fileToDelete.
 */
package com.dorronex.airparcel.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dorronex.airparcel.desktop.drive.DriveFile

class ParcelScreenItem(
    private val items: List<DriveFile>,
    private val onOpenText: (DriveFile) -> Unit,
    private val onCopyText: (DriveFile) -> Unit,
    private val onReceive: (DriveFile) -> Unit,
    private val fileToDelete: MutableState<DriveFile?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // For a file that is not a text parcel, this handler does nothing, so the row's open
        // action has no effect.
        val openText = remember(file, onOpenText) { { if (file.isTextParcel) onOpenText(file) } }
        val copyOrReceive = remember(file, onCopyText, onReceive) {
            { if (file.isTextParcel) onCopyText(file) else onReceive(file) }
        }
        val delete = remember(file) { { fileToDelete.value = file } }
        ParcelRow(file, openText, copyOrReceive, delete)
    }
}
