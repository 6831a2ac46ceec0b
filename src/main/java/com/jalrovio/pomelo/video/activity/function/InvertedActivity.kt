/*
 * Plays the chosen video and, on save, reverses its picture, its sound or both with an FFmpeg
 * command chosen by two checkboxes. The result goes to a new timestamped file in the app's video
 * folder. saveVideo stops early when neither box is checked, pauses the preview, builds the output
 * path and hands the command, the source duration and a result listener to FFmpegExecutor. onPause
 * keeps the playback position in lastPosition, and onResume seeks back to it.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.widget.Toast
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import kotlinx.android.synthetic.main.activity_fun_inverted.*
import org.jetbrains.anko.startActivity

/**
 * Activity-视频/音频倒放
 */
class InvertedActivity : BaseFunctionActivity() {
    private var lastPosition = 0

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<InvertedActivity>(
                "videoPath" to path,
                "title" to title
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_inverted
    }

    override fun initViews() {
        initTopBar(topbar)
        if (checkVideoPath()) {
            playVideo(video_view, videoPath)
        }
    }

    /**
     * 倒放视频和/或音频，根据勾选项选择命令后执行
     */
    override fun saveVideo() {
        // With neither box checked there is nothing to reverse, so only a toast is shown and no
        // job starts.
        if (!cb_inverted_audio.isChecked && !cb_inverted_video.isChecked) {
            Toast.makeText(this, "至少有一个视频或音频倒放！", Toast.LENGTH_SHORT).show()
            return
        }

        if (video_view.isPlaying) {
            video_view.pause()
        }

        showLoading()

        //输出路径
        val app = App.getContext()
        val outputDirPath = app.videoDir
        val videoName = FileNameUtils.getTimeStamp()
        val extension = FileNameUtils.getExtension(videoPath)
        val videoOutputPath = "${outputDirPath}/video_$videoName$extension"

        // cmd1 reverses both streams with the superfast encoder preset; cmd2 reverses only the
        // video and leaves the audio in its order; cmd3 maps every input stream, copies the video
        // without re-encoding and reverses only the audio.
        val cmd1 = arrayOf("-i", videoPath, "-vf", "reverse", "-af", "areverse", "-preset", "superfast", videoOutputPath)
        val cmd2 = arrayOf("-i", videoPath, "-vf", "reverse", videoOutputPath)
        val cmd3 = arrayOf("-i", videoPath, "-map", "0", "-c:v", "copy", "-af", "areverse", videoOutputPath)
        // Because of the early return, one of the first three cases always matches here; the else
        // branch would reverse both streams.
        val cmd = when {
            (cb_inverted_video.isChecked && cb_inverted_audio.isChecked) -> cmd1
            (cb_inverted_video.isChecked && !cb_inverted_audio.isChecked) -> cmd2
            (!cb_inverted_video.isChecked && cb_inverted_audio.isChecked) -> cmd3
            else -> cmd1
        }

        // The source duration from getDuration goes to execCmd with the command, and the listener
        // is tied to the same output path the command writes.
        FFmpegExecutor.execCmd(cmd, FFmpegExecutor.getDuration(videoPath), createVideoListener(videoOutputPath))
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            // The position is saved before pausing so onResume can seek back to it.
            lastPosition = video_view.currentPosition
            video_view.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!video_view.isPlaying) {
            video_view.seekTo(lastPosition)
            video_view.start()
        }
    }
}
