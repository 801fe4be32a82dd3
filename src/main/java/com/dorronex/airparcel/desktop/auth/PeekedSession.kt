package com.dorronex.airparcel.desktop.auth

/**
 * A stored session's identity as read without refreshing it.
 * Both fields are nullable: the identity may be unknown.
 */
internal data class PeekedSession(val uid: String?, val email: String?)
