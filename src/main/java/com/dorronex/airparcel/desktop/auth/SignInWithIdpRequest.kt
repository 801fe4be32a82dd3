/*
 * Serializable request body for an identity-provider sign-in, carrying the provider's post body
 * with defaulted redirect and return flags.
 */
package com.dorronex.airparcel.desktop.auth

import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults are omitted from JSON unless the encoder sets encodeDefaults.
 */
@Serializable
internal data class SignInWithIdpRequest(
    val postBody: String,
    val requestUri: String = "http://localhost",
    val returnSecureToken: Boolean = true,
    val returnIdpCredential: Boolean = true,
)
