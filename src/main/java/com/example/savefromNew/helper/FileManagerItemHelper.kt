/*
 * Looks up a file's MIME type by its lowercased extension; an unknown extension gives null.
 */
package com.example.savefromNew.helper

import android.webkit.MimeTypeMap
import java.io.File

class FileManagerItemHelper {

    fun getType(file: File): String? {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
    }
}
