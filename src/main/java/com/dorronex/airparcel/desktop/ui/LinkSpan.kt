package com.dorronex.airparcel.desktop.ui

/**
 * Private to this file, so only code in this file can create or read spans.
 */
private data class LinkSpan(
    val start: Int,
    val end: Int,
    val href: String,
    val raw: String
)
