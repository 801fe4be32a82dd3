package com.dorronex.airparcel.desktop.core

import java.nio.file.Files
import java.util.UUID

/** This install's id: made once and kept in [AppDirs]. */
object DeviceId {
    val value: String by lazy {
        val file = AppDirs.file("device-id")
        runCatching { Files.readString(file).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { Files.writeString(file, it) }
    }
}
