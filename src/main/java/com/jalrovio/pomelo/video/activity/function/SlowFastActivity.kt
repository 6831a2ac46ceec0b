/*
 * Lets the user pick a playback speed on a seek bar and writes a re-timed copy of the video
 * through FFmpegExecutor.changeSpeed. The bar starts at 50, which means unchanged speed. saveVideo
 * rounds the left thumb to a whole step, maps it to a speed factor and starts the job. onPause and
 * onResume keep the preview's position.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.widget.Toast
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import kotlinx.android.synthetic.main.activity_fun_slow_fast.*
import org.jetbrains.anko.startActivity

class SlowFastActivity : BaseFunctionActivity() {

    /**
     * Preview position in milliseconds, stored by onPause and sought back to by onResume.
     */
    private var position = 0

    private fun initPlayer() {
        // 初始化播放器
        playVideo(video_view, videoPath)
        // saveVideo treats 50 as "no change", so an untouched bar saves nothing.
        range_seek_bar.setProgress(50f)
    }

    override fun initViews() {
        initTopBar(topbar)
        if (checkVideoPath()) {
            initPlayer()
        }
    }

    override fun saveVideo() {
        // Adding 0.5 before truncating rounds to the nearest integer: 16.7 becomes 17 and selects
        // 0.3334.
        val progress = (range_seek_bar.leftSeekBar.progress + 0.5).toInt()
        println("saveVideo: progress=$progress")
        if (progress == 50) {
            Toast.makeText(this, "未修改，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }
        if (video_view.isPlaying) {
            video_view.pause()
        }
        showLoading()
        val outputPath = App.getContext().videoDir + "/" + "video_" + FileNameUtils.getTimeStamp() +
                FileNameUtils.getExtension(videoPath)
        // Only the exact values 0, 17, 33, 67 and 83 have their own factors. Any other rounded
        // value, including 100, takes the 4x branch.
        val speedFactor = when (progress) {
            0 -> {//最慢 0.25倍速
                0.25f
            }
            17 -> {// 0.3334倍速
                0.3334f
            }
            33 -> {// 0.5倍速
                0.5f
            }
            67 -> {// 2倍速
                2f
            }
            83 -> {// 3倍速
                3f
            }
            else-> {// 4倍速
                4f
            }
        }
        println("saveVideo: setpts=$speedFactor")
        FFmpegExecutor.changeSpeed(videoPath, outputPath, speedFactor, FFmpegExecutor.PTS.ALL, createVideoListener(outputPath))
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            position = video_view.currentPosition
            video_view.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!video_view.isPlaying) {
            video_view.seekTo(position)
            video_view.start()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_slow_fast
    }

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<SlowFastActivity>(
                "videoPath" to path,
                "title" to title)
        }
    }
}
