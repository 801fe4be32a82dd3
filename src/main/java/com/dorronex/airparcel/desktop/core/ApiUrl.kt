package com.dorronex.airparcel.desktop.core

/**
 * [url] with its scheme and host replaced by the `airparcel.api` system property
 * (e.g. `http://127.0.0.1:8765`) when it is set; unset, the real host stays.
 */
fun apiUrl(url: String): String {
    val base = System.getProperty("airparcel.api") ?: return url
    val rest = url.substringAfter("://")
    return base.trimEnd('/') + rest.substring(rest.indexOf('/').takeIf { it >= 0 } ?: rest.length)
}
