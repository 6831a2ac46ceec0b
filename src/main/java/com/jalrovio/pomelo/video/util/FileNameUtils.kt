/*
 * Builds timestamps for output names and wraps Kotlin's file copy and recursive delete.
 */
package com.jalrovio.pomelo.video.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileNameUtils {

    /**
     * Gives seventeen digits from year to millisecond; two calls in the same millisecond give
     * equal stamps.
     */
    fun getTimeStamp(): String = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(Date())

    /** The extension of the file's name with its dot, or ".mp4" when the name has none. */
    fun getExtension(path: String) = "." + File(path).extension.ifEmpty { "mp4" }

    fun copyFile(src: String, dst: String) {
        File(src).copyTo(File(dst), true)
    }

    fun deleteDir(path: String) {
        File(path).deleteRecursively()
    }
}
