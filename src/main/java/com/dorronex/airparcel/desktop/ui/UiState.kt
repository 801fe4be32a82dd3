/*
 * Immutable UI snapshot holding the account, file list, busy indicator with its message and cancel
 * flag, a pending delete confirmation, and an optional open text parcel screen.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.auth.Account
import com.dorronex.airparcel.desktop.drive.DriveFile

data class UiState(
    val account: Account? = null,
    val files: List<DriveFile> = emptyList(),
    val busyMessage: String? = null,
    val busy: Boolean = false,
    val busyCancellable: Boolean = false,
    val deleteConfirmation: SavedParcel? = null,
    val textParcel: TextParcelScreenState? = null,
)
