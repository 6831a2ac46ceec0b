package com.jalrovio.pomelo.video.util

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileNameUtils {

    fun getTimeStamp(): String = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(Date())

    fun copyFile(src: String, dst: String) {
        File(src).copyTo(File(dst), true)
    }

    fun deleteDir(path: String) {
        File(path).deleteRecursively()
    }
}
