/*
 * Decoded sign-in reply: email defaults to null when absent, and expiresIn stays a string.
 */
package com.dorronex.airparcel.desktop.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class SignInWithIdpResponse(
    val localId: String,
    val email: String? = null,
    val idToken: String,
    val expiresIn: String,
)
