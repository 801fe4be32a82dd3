package com.dorronex.airparcel.desktop.auth

/**
 * A Firebase Auth session. [expiresAt] is epoch-millis.
 */
internal data class FirebaseSession(
    val uid: String,
    val email: String?,
    val idToken: String,
    val expiresAt: Long,
) {
    /** True if the ID token is already dead or within [marginSeconds] of dying. */
    fun isExpired(marginSeconds: Long = 120): Boolean =
        System.currentTimeMillis() > expiresAt - marginSeconds * 1_000
}
