/*
 * Input to TextParcelScreen: a null fileId means unsent text, isEditing picks the editor, and
 * isLoading disables actions.
 */
package com.dorronex.airparcel.desktop.ui

data class TextParcelScreenState(
    val fileId: String? = null,
    val text: String = "",
    val isEditing: Boolean = true,
    val isLoading: Boolean = false,
)
