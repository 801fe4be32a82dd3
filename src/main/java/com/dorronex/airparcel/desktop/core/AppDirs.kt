package com.dorronex.airparcel.desktop.core

import java.nio.file.Files
import java.nio.file.Path

/** The app's data folder, `~/.airparcel`, created on first use. */
object AppDirs {
    val dir: Path
        get() = Files.createDirectories(Path.of(System.getProperty("user.home"), ".airparcel"))

    fun file(name: String): Path = dir.resolve(name)
}
