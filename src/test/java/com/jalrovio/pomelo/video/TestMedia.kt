/*
 * A clip is written by ffmpeg and then registered with the shadows so screens can prepare it.
 * probe reads a tool's output back with ffprobe so tests can check duration, size and audio. idle
 * and idleUntil drain the main looper, so results posted from worker threads reach the screen.
 */
package com.jalrovio.pomelo.video

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Looper
import android.widget.VideoView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Test inputs made with Debian's ffmpeg, and the device's part (players, surfaces) played through Robolectric's shadows. */
object TestMedia {
    class Info(val seconds: Double, val width: Int, val height: Int, val audio: Boolean)

    fun run(vararg cmd: String): String {
        /**
         * Error output is merged in and read to the end before waitFor, so a full pipe can't stall
         * the process. A non-zero exit fails with the whole log as the message.
         */
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(out, p.waitFor() == 0)
        return out
    }

    /** A clip of testsrc video and, unless [audio] is false, a sine tone; the player and retriever shadows know its size. */
    fun clip(dir: File, name: String, seconds: Int = 4, width: Int = 320, height: Int = 240, audio: Boolean = true): String {
        val path = File(dir, name).apply { parentFile!!.mkdirs() }.path
        val sound = if (audio) arrayOf("-f", "lavfi", "-i", "sine=duration=$seconds") else emptyArray()
        // -shortest stops at the shorter stream, so the tone can't make the file longer than the
        // video.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=${width}x$height:rate=25",
            *sound, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest", "-f", "mp4", path)
        playable(path, seconds * 1000, width, height)
        return path
    }

    fun playable(path: String, ms: Int, width: Int, height: Int) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(ms, 0))
        // The create listener is global and replaced by each call. Every player made afterwards
        // reports the latest width and height, set into the shadow's private fields.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            ReflectionHelpers.setField(shadow, "videoWidth", width)
            ReflectionHelpers.setField(shadow, "videoHeight", height)
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
    }

    fun probe(path: String): Info {
        // With csv=p=0 a 320×240 stream prints 320,240, which is split into width and height. The
        // audio query prints one index per audio stream, and nothing when there is none.
        val v = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", path).trim().split(",")
        val seconds = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).trim().toDouble()
        val audio = run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index", "-of", "csv=p=0", path).isNotBlank()
        return Info(seconds, v[0].toInt(), v[1].toInt(), audio)
    }

    /** The player a VideoView prepares for its path, handed to the screen's prepared listener. */
    fun prepare(view: VideoView) {
        val player = MediaPlayer().apply { setDataSource(shadowOf(view).videoPath); prepare() }
        // Calls the screen's own prepared listener with a prepared shadow player, as the VideoView
        // would once its source is ready.
        shadowOf(view).onPreparedListener.onPrepared(player)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper run the posted work (ffmpeg reports from its worker thread) until [done]. */
    fun idleUntil(done: () -> Boolean) {
        // Polls every 50 ms for up to 120 seconds, then fails with timed out.
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle()
        }
    }

    /**
     * The folder exists because getVideoDir creates it, so listFiles returns a list here.
     */
    fun videos(): List<File> = File(App.getContext().videoDir).listFiles()!!.toList()
}
