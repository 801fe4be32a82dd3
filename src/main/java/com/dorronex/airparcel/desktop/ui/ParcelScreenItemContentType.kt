/*
 * Adapts a per-file content-type function to list indices by looking up each item in items first.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.drive.DriveFile

class ParcelScreenItemContentType(
    private val contentType: (DriveFile) -> Any?,
    private val items: List<DriveFile>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
