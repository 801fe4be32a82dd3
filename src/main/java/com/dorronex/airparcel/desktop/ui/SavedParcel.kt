/*
 * Pairs a file's id with its file name as a plain value.
 */
package com.dorronex.airparcel.desktop.ui

data class SavedParcel(
    val fileId: String,
    val fileName: String
)
