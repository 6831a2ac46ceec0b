/*
 * Helpers for listing the videos in a folder, asking the media scanner to index a file, and
 * formatting times.
 */
package com.jalrovio.pomelo.video.util

import android.content.Context
import android.media.MediaScannerConnection
import com.jalrovio.pomelo.video.entity.MediaModel
import java.io.File

object AppUtils {

    private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mkv", "mov", "avi", "webm")

    interface LoadCallback {
        fun onLoaded(videos: ArrayList<MediaModel>)
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives 02:05 and 3600000 ms gives 60:00.
     */
    fun formatTime(ms: Int) = String.format("%02d:%02d", ms / 60000, ms / 1000 % 60)

    fun formatDuration(prefix: String, endSec: Int, startSec: Int) = "$prefix${endSec - startSec}秒"

    fun scanFile(ctx: Context, path: String) {
        MediaScannerConnection.scanFile(ctx, arrayOf(path), null, null)
    }

    fun insertToAlbum(ctx: Context, path: String) = scanFile(ctx, path)

    fun loadVideos(ctx: Context, dir: String, callback: LoadCallback) {
        // listFiles gives null for a missing folder, which becomes an empty list. Extensions match
        // case-insensitively, the newest file comes first, and the callback runs on the calling
        // thread.
        val videos = File(dir).listFiles().orEmpty()
            .filter { it.extension.lowercase() in VIDEO_EXTENSIONS }
            .sortedByDescending { it.lastModified() }
            .mapTo(ArrayList()) { MediaModel(it.path) }
        callback.onLoaded(videos)
    }
}
