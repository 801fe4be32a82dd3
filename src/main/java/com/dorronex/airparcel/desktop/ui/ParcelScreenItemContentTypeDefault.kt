/*
 * Default content-type function that gives every file a null content type.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.drive.DriveFile

object ParcelScreenItemContentTypeDefault : (DriveFile) -> Any? {
    override fun invoke(item: DriveFile): Any? = null
}
