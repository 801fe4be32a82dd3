/*
 * Serializable record of a name, a parent list, a string property map and an optional description
 * that defaults to null.
 */
package com.dorronex.airparcel.desktop.drive

import kotlinx.serialization.Serializable

@Serializable
data class UploadMetadata(
    val name: String,
    val parents: List<String>,
    val appProperties: Map<String, String>,
    val description: String? = null,
)
