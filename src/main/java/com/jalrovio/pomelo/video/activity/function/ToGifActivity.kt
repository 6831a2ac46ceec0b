/*
 * Lets the user mark a time range over the playing video and turns that range into a GIF with an
 * FFmpeg command. setupSeekBar waits for the player to be prepared and then sizes the slice bar to
 * the clip's duration. Its listener keeps startSec and endSec in step with the thumbs, and
 * saveVideo reads those two fields to build the -ss and -t arguments. onPause and onResume keep
 * the preview's position across pauses.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.media.MediaPlayer
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.AppUtils
import com.jalrovio.pomelo.video.util.FileNameUtils
import com.jalrovio.pomelo.video.view.VideoSliceSeekBar
import ffmpeg.FFmpegExecutor
import kotlinx.android.synthetic.main.activity_fun_to_gif.*
import org.jetbrains.anko.startActivity

class ToGifActivity : BaseFunctionActivity() {

    /**
     * Range bounds in whole seconds, changed only by the seek bar listener.
     */
    private var startSec = 0
    private var endSec = 0
    private var position = 0


    private fun setupSeekBar() {
        // The bar is set up only once the player is prepared, because mp.duration gives both its
        // maximum and the right thumb's start.
        video_view.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                video_seek_bar.setSeekBarChangeListener(object : VideoSliceSeekBar.SeekBarChangeListener {
                    override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                        tv_time1.text = AppUtils.formatTime(leftThumb)
                        tv_time2.text = AppUtils.formatTime(rightThumb)
                        // Thumbs are in milliseconds, and integer division drops the fraction. A
                        // right thumb at 9,900 ms gives endSec 9.
                        startSec = leftThumb / 1000
                        endSec = rightThumb / 1000
                        tv_video_cutter_time.text = AppUtils.formatDuration("裁剪时长：", endSec, startSec)
                    }
                })
                video_seek_bar.setMaxValue(mp.duration)
                video_seek_bar.setLeftProgress(0)
                video_seek_bar.setRightProgress(mp.duration)
                // A minimum gap of 0 lets the two thumbs meet, which gives a zero-second range.
                video_seek_bar.setProgressMinDiff(0)
            }
        })
        playVideo(video_view, videoPath)
    }

    override fun initViews() {
        initTopBar(topbar)

        if (checkVideoPath()) {
            setupSeekBar()
        }
    }

    override fun saveVideo() {
        if (video_view.isPlaying) {
            video_view.pause()
        }
        showLoading()

        // 截取选定片段并转为GIF
        val outputPath = App.getContext().imageDir + "/" + "img_" + FileNameUtils.getTimeStamp() + ".gif"
        // -ss before -i seeks the input to startSec, and -t keeps endSec - startSec seconds. With
        // startSec 3 and endSec 8 this gives a 5-second GIF at 10 fps, 320 px wide, with the
        // height kept in proportion.
        FFmpegExecutor.execCmd(
                arrayOf("-ss", "$startSec", "-i", videoPath, "-t", "${endSec - startSec}", "-f", "gif", "-b", "2000k", "-r", "10", "-vf", "scale=320:-1", outputPath),
                0L, createImageListener(outputPath))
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
        return R.layout.activity_fun_to_gif
    }

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<ToGifActivity>(
                "videoPath" to path,
                "title" to title)
        }
    }
}
