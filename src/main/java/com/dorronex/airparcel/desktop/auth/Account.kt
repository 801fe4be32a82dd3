package com.dorronex.airparcel.desktop.auth

/** The signed-in user: Firebase uid and, when known, the e-mail address. */
data class Account(val uid: String, val email: String?)
