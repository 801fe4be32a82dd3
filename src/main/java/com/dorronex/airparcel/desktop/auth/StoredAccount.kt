/*
 * Serializable saved account where only refreshToken is required; email and uid default to null.
 */
package com.dorronex.airparcel.desktop.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredAccount(
    val refreshToken: String,
    val email: String? = null,
    val uid: String? = null,
)
