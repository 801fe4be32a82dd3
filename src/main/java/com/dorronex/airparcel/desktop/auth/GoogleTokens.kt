package com.dorronex.airparcel.desktop.auth

import kotlinx.serialization.Serializable

/**
 * The OAuth tokens of the signed-in Google account.
 *
 * [expiresAt] is epoch-millis. [refreshToken] may be absent.
 */
@Serializable
internal data class GoogleTokens(
    val accessToken: String,
    val idToken: String,
    val refreshToken: String?,
    val expiresAt: Long,
) {
    /** True if the token is already dead or within [marginSeconds] of dying. */
    fun isExpired(marginSeconds: Long = 120): Boolean =
        System.currentTimeMillis() > expiresAt - marginSeconds * 1_000
}
