/*
 * Adapts a per-file key function to list indices, looking up each item in items before calling
 * key.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.drive.DriveFile

class ParcelScreenItemKey(
    private val key: (DriveFile) -> Any,
    private val items: List<DriveFile>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
