/*
 * Kotlinx-serializable pair of a required name and an optional description, visible only within
 * this file.
 */
package com.dorronex.airparcel.desktop.drive

import kotlinx.serialization.Serializable

@Serializable
private data class UpdateMetadata(
    val name: String,
    val description: String? = null
)
