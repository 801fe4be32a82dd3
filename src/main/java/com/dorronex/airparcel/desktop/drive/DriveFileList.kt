/*
 * Kotlinx-serializable list of DriveFile entries; an absent files field decodes as an empty list.
 */
package com.dorronex.airparcel.desktop.drive

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveFileList(
    val files: List<DriveFile> = emptyList()
)
