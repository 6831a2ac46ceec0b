/*
 * Lets the user pick a start and end on a range seek bar over a playing video, then trims the
 * source to that span and saves it as a new file. Playback begins from initViews once the path
 * check passes; the prepared callback resumes at the remembered position and, on its first run
 * only, sizes the seek bar to the video length. The seek bar listener keeps cutStart and cutEnd in
 * whole seconds, and saveVideo reads them to build the trim, while onPause and onResume share
 * lastPosition so playback returns to the same spot.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.AppUtils
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import ffmpeg.VideoClipper
import kotlinx.android.synthetic.main.activity_fun_cut.*
import org.jetbrains.anko.startActivity

class CutActivity : BaseFunctionActivity() {
    /**
     * Becomes true after the first prepared callback, so the seek bar listener and range are set
     * up once and not again on later prepares.
     */
    private var prepared = false
    private var cutStart: Int = 0   //裁剪起始位置,单位:秒
    private var cutEnd: Int = 0     //裁剪结束位置
    /**
     * Milliseconds, as read from currentPosition and passed back to seekTo.
     */
    private var lastPosition: Int = 0 //视频播放停留的位置，切换页面时候使用

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<CutActivity>(
                "videoPath" to path,
                "title" to title
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_cut
    }

    private fun initVideoView() {
        video_view.setOnPreparedListener {
            //未在播放时，从上次停留的位置继续播放
            if (!video_view.isPlaying) {
                // Runs on every prepare: a player that is not yet playing resumes from
                // lastPosition instead of from the start.
                video_view.seekTo(lastPosition)
                video_view.start()
            }

            if (prepared)
                return@setOnPreparedListener

            // Thumb positions arrive in milliseconds, and integer division drops the fraction, so
            // 2500 ms and 10999 ms give cutStart 2 and cutEnd 10.
            video_seek_bar.setSeekBarChangeListener { leftMs, rightMs ->
                tv_time1.text = AppUtils.formatTime(leftMs)
                tv_time2.text = AppUtils.formatTime(rightMs)

                //更新剪切时间，单位:秒
                cutStart = leftMs / 1000
                cutEnd = rightMs / 1000
                tv_video_cutter_time.text = AppUtils.formatDuration("裁剪时长：", cutEnd, cutStart)
            }

            //seekbar属性设置
            video_seek_bar.apply {
                // Both thumbs start at the ends of the video, and a minimum gap of 0 lets them
                // meet.
                setMaxValue(it.duration)
                setLeftProgress(0)
                setRightProgress(it.duration)
                setProgressMinDiff(0)
            }

            prepared = true
        }

        playVideo(video_view, videoPath)
    }

    override fun initViews() {
        initTopBar(topbar)

        if (checkVideoPath()) {
            initVideoView()
        }
    }

    /**
     * 裁剪视频，截取从 cutStart 开始、时长为 cutEnd - cutStart 秒的片段
     */
    override fun saveVideo() {
        showLoading()

        val app = App.getContext()
        //输出路径

        val outputDirPath = app.videoDir
        val videoName = FileNameUtils.getTimeStamp()
        val extension = FileNameUtils.getExtension(videoPath)
        // The extension string is appended directly after the timestamp with no separator added
        // here.
        val videoOutputPath = "${outputDirPath}/video_$videoName$extension"

        //裁剪
        val cut = VideoClipper(videoPath)
        // trim takes a start and a length, so cutStart 2 and cutEnd 10 become trim(2, 8).
        cut.trim(cutStart, cutEnd - cutStart)
        FFmpegExecutor.exec(cut, FFmpegExecutor.OutputFile(videoOutputPath), createVideoListener(videoOutputPath))
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            // The position is stored only when playing, so a second pause keeps the earlier value.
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
