/*
 * Lets the user pick a range in each of two videos, trims both with FFmpeg and merges the two
 * clips into one saved video. Two VideoViews preview the inputs, and each seek bar listener writes
 * its chosen range in whole seconds into startSec/endSec fields that the save chain reads later.
 * Saving runs as a chain: a background thread reads both frame sizes, then, on the main thread,
 * the first trim, the second trim and the merge each start only from the previous step's success
 * callback. A failure at any step hides the loading state, passes the intermediate paths made so
 * far to AppUtils.scanFile and shows a toast. Success also inserts the result into the album,
 * opens it and finishes the screen.
 */
package com.jalrovio.pomelo.video.activity.function

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.luck.picture.lib.PictureSelector
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.AppUtils
import com.jalrovio.pomelo.video.util.FileNameUtils
import com.jalrovio.pomelo.video.view.VideoSliceSeekBar
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegExecutor
import ffmpeg.VideoClipper
import org.jetbrains.anko.startActivity

class JoinerActivity : BaseFunctionActivity() {

    /**
     * Frame size for the merged output. readVideoSizes writes it on the background thread before
     * any FFmpeg job starts, and joinVideos reads it on the main thread afterwards.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * Trim range of the first video in whole seconds, set from its seek bar. CutFirstTask passes
     * the start, and the end minus the start, to VideoClipper.trim.
     */
    private var startSec1 = 0
    private var endSec1 = 0
    /**
     * Same range for the second video, fed by its own seek bar and read by trimSecondVideo.
     */
    private var startSec2 = 0
    private var endSec2 = 0

    /**
     * Playback positions in milliseconds that onResume seeks to. They change only when onPause
     * finds that player playing, so a preview that never played resumes at 100 ms.
     */
    private var savedPosition1 = 100
    private var savedPosition2 = 100

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_joiner
    }

    override fun initViews() {
        initTopBar(findViewById<QMUITopBarLayout>(R.id.topbar))
        // The players are wired only when checkVideoPaths returns true; otherwise no preview or
        // seek bar listener is set up.
        if (checkVideoPaths()) {
            setupPlayers()
        }
    }

    override fun saveVideo() {
        showLoading()
        // MediaMetadataRetriever reads the files, so the chain starts off the main thread. The
        // loading state stays shown until the last callback of the chain hides it.
        Thread(CutFirstTask()).start()
    }

    private inner class CutFirstTask : Runnable {
        override fun run() {
            // 获取尺寸
            try {
                readVideoSizes()
            } catch (e: Exception) {
                // Bails out before any FFmpeg job starts: nothing has been written yet, so there
                // is no path to scan.
                runOnUiThread {
                    hideLoading()
                    Toast.makeText(this@JoinerActivity, "处理失败，可能格式不支持或已处理过！", Toast.LENGTH_SHORT).show()
                }
                return
            }

            // 处理第一个视频
            val app = App.getContext()
            val outPath = app.getVideoDir() + "/vid_" + FileNameUtils.getTimeStamp() + ".mp4"
            val clip = VideoClipper(videoPaths[0])
            // trim takes a start and a length, so a range of 12 to 47 seconds becomes trim(12,
            // 35).
            clip.trim(startSec1, endSec1 - startSec1)

            // The FFmpeg job is started from the main thread. The size fields set above are
            // already in place when the merge reads them later.
            runOnUiThread(TrimFirstRunnable(clip, outPath))
        }

        private inner class TrimFirstRunnable(
            private val clip: VideoClipper,
            private val outputPath: String
        ) :
            Runnable {
            override fun run() {
                // Runs the first trim. Its callback continues the chain rather than returning a
                // result.
                FFmpegExecutor.exec(
                    clip, FFmpegExecutor.OutputFile(outputPath),
                    TrimFirstCallback(outputPath)
                )
            }

            private inner class TrimFirstCallback(private val outputPath: String) :
                FFmpegCallback {
                override fun onSuccess() {
                    // Each callback re-posts to the main thread, so toasts and views are touched
                    // there whichever thread FFmpegExecutor reports on.
                    runOnUiThread(TrimFirstSuccess(outputPath))
                }

                override fun onFailure() {
                    runOnUiThread(TrimFirstFailure(outputPath))
                }

                override fun onProgress(progress: Float) {
                    // Progress goes only to standard output; the UI shows just the loading state.
                    println("progress: $progress")
                }

                private inner class TrimFirstSuccess(private val outputPath: String) : Runnable {

                    override fun run() {
                        // The first clip's path travels into trimSecondVideo and then joinVideos,
                        // so each later failure can still hand it to scanFiles.
                        trimSecondVideo(outputPath)
                    }
                }

                private inner class TrimFirstFailure(private val outputPath: String) : Runnable {

                    override fun run() {
                        // Only the first output path exists at this point, so only it is passed to
                        // scanFile.
                        hideLoading()
                        AppUtils.scanFile(
                            this@JoinerActivity,
                            outputPath
                        )
                        Toast.makeText(
                            this@JoinerActivity,
                            "处理失败，可能格式不支持或已处理过！",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Second stage, run on the main thread after the first trim succeeds. It builds its own
     * timestamped path and trims the second input with startSec2 and endSec2.
     */
    private fun trimSecondVideo(firstPath: String) {
        val app = App.getContext()
        val secondPath = app.getVideoDir() + "/vid_" + FileNameUtils.getTimeStamp() + ".mp4"
        val clip = VideoClipper(videoPaths[1])
        clip.trim(startSec2, endSec2 - startSec2)
        FFmpegExecutor.exec(
            clip,
            FFmpegExecutor.OutputFile(secondPath),
            TrimSecondCallback(firstPath, secondPath)
        )
    }

    /**
     * Holds both intermediate paths, so the failure branch and the merge step both know them.
     */
    private inner class TrimSecondCallback(
        private val firstPath: String,
        private val secondPath: String
    ) : FFmpegCallback {
        override fun onSuccess() {
            runOnUiThread(TrimSecondSuccess())
        }

        override fun onFailure() {
            runOnUiThread(TrimSecondFailure())
        }

        override fun onProgress(progress: Float) {
            println("progress: $progress")
        }

        private inner class TrimSecondSuccess : Runnable {
            override fun run() {
                joinVideos(firstPath, secondPath)
            }
        }

        private inner class TrimSecondFailure : Runnable {
            override fun run() {
                hideLoading()
                scanFiles(firstPath, secondPath)
                Toast.makeText(
                    this@JoinerActivity,
                    "处理失败，可能格式不支持或已处理过！",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    /**
     * Final stage: merges the two trimmed clips, first then second, with the output frame set to
     * the outputWidth by outputHeight chosen in readVideoSizes.
     */
    private fun joinVideos(firstPath: String, secondPath: String) {
        val app = App.getContext()
        val outPath = app.getVideoDir() + "/vid_" + FileNameUtils.getTimeStamp() + ".mp4"
        val list = ArrayList<VideoClipper>()
        list.add(VideoClipper(firstPath))
        list.add(VideoClipper(secondPath))
        val output = FFmpegExecutor.OutputFile(outPath)
        output.setWidth(outputWidth)
        output.setHeight(outputHeight)
        FFmpegExecutor.merge(
            list, output,
            JoinCallback(firstPath, secondPath, outPath)
        )
    }

    private inner class JoinCallback(
        private val firstPath: String,
        private val secondPath: String,
        private val outputPath: String
    ) : FFmpegCallback {
        override fun onSuccess() {
            runOnUiThread(JoinSuccess())
        }

        override fun onFailure() {
            runOnUiThread(JoinFailure())
        }

        override fun onProgress(progress: Float) {
            println("progress: $progress")
        }

        private inner class JoinSuccess : Runnable {
            override fun run() {
                hideLoading()
                // The two trimmed intermediates are passed to scanFile and left on disk; only the
                // merged file goes to insertToAlbum.
                scanFiles(firstPath, secondPath)
                AppUtils.insertToAlbum(
                    this@JoinerActivity,
                    outputPath
                )
                Toast.makeText(mContext, "保存成功~", Toast.LENGTH_SHORT).show()
                // Opens the merged file for preview, then finish closes this screen.
                PictureSelector.create(this@JoinerActivity).externalPictureVideo(outputPath)
                finish()
            }
        }

        private inner class JoinFailure : Runnable {
            override fun run() {
                hideLoading()
                scanFiles(firstPath, secondPath)
                Toast.makeText(
                    this@JoinerActivity,
                    "处理失败，可能格式不支持或已处理过！",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }

    private fun scanFiles(firstPath: String, secondPath: String) {
        AppUtils.scanFile(mContext, firstPath)
        AppUtils.scanFile(mContext, secondPath)
    }

    /**
     * Called on the background thread, before any FFmpeg job, because the merge step needs these
     * sizes. A missing width or height metadata throws here, the trims never start and the
     * failure is shown.
     */
    private fun readVideoSizes() {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPaths[0])
            val w1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                .toInt()
            val h1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                .toInt()
            retriever.setDataSource(videoPaths[1])
            val w2 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                .toInt()
            val h2 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                .toInt()
            println("w1=$w1, h1=$h1")
            println("w2=$w2, h2=$h2")
            // The taller video sets the whole frame. For 1920x1080 against 1280x720, h1 1080 > 720
            // gives 1920x1080; with equal heights the second video's width and height are used.
            if (h1 > h2) {
                outputWidth = w1
                outputHeight = h1
            } else {
                outputWidth = w2
                outputHeight = h2
            }
        } finally {
            // The finally block releases the retriever even when a missing key makes !! throw,
            // before the exception reaches CutFirstTask.
            retriever.release()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayer1() {
        findViewById<VideoView>(R.id.video_view1).setOnPreparedListener(object :
            MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setSeekBarChangeListener(
                    object :
                        VideoSliceSeekBar.SeekBarChangeListener {
                        override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                            findViewById<TextView>(R.id.tv_time1_1).text = AppUtils.formatTime(leftThumb)
                            findViewById<TextView>(R.id.tv_time2_1).text = AppUtils.formatTime(rightThumb)
                            // The thumbs are in milliseconds and integer division truncates:
                            // thumbs of 12500 and 47900 give startSec1 = 12 and endSec1 = 47.
                            startSec1 = leftThumb / 1000
                            endSec1 = rightThumb / 1000
                            findViewById<TextView>(R.id.tv_video_cutter_time1).text = AppUtils.formatDuration("裁剪时长：", endSec1, startSec1)
                        }
                    })
                // The seek bar spans the whole video in milliseconds, with the two thumbs starting
                // at its two ends.
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setMaxValue(mp.duration)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setLeftProgress(0)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setRightProgress(mp.duration)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar1).setProgressMinDiff(0)
            }
        })
        playVideo(findViewById(R.id.video_view1), videoPaths[0])
        // At the end of the first preview, the play button comes back and playback does not
        // restart.
        findViewById<VideoView>(R.id.video_view1).setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.ib_play1).visibility = View.VISIBLE
        }
        // A tap pauses a playing preview and shows its button. Returning false leaves the event
        // unconsumed, so VideoView's own touch handling still runs.
        findViewById<VideoView>(R.id.video_view1).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                    findViewById<VideoView>(R.id.video_view1).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.ib_play1).visibility = View.VISIBLE
                }
            }
            false
        }
        // Because each play button pauses the other player, at most one preview plays at a time.
        findViewById<QMUIAlphaImageButton>(R.id.ib_play1).setOnClickListener {
            //如果另一个正在播放，先暂停
            if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                findViewById<VideoView>(R.id.video_view2).pause()
                findViewById<QMUIAlphaImageButton>(R.id.ib_play2).visibility = View.VISIBLE
            }
            findViewById<QMUIAlphaImageButton>(R.id.ib_play1).visibility = View.GONE
            findViewById<VideoView>(R.id.video_view1).start()
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayer2() {
        // Here only the path is set, while the first player goes through playVideo.
        findViewById<VideoView>(R.id.video_view2).setVideoPath(
            videoPaths[1]
        )
        findViewById<VideoView>(R.id.video_view2).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setSeekBarChangeListener(object : VideoSliceSeekBar.SeekBarChangeListener {
                    // Mirrors the first listener and writes startSec2 and endSec2, which
                    // trimSecondVideo reads.
                    override fun SeekBarValueChanged(leftThumb: Int, rightThumb: Int) {
                        findViewById<TextView>(R.id.tv_time1_2).text = AppUtils.formatTime(leftThumb)
                        findViewById<TextView>(R.id.tv_time2_2).text = AppUtils.formatTime(rightThumb)
                        startSec2 = leftThumb / 1000
                        endSec2 = rightThumb / 1000
                        findViewById<TextView>(R.id.tv_video_cutter_time2).text = AppUtils.formatDuration("裁剪时长：", endSec2, startSec2)
                    }
                })
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setMaxValue(mp.duration)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setLeftProgress(0)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setRightProgress(mp.duration)
                findViewById<VideoSliceSeekBar>(R.id.video_seek_bar2).setProgressMinDiff(0)
            }
        })
        // Only the second preview loops; the first stops at its end and shows its play button.
        findViewById<VideoView>(R.id.video_view2).setOnCompletionListener {
            //循环播放
            findViewById<VideoView>(R.id.video_view2).seekTo(0)
            findViewById<VideoView>(R.id.video_view2).start()
        }
        findViewById<VideoView>(R.id.video_view2).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
                    findViewById<VideoView>(R.id.video_view2).pause()
                    findViewById<QMUIAlphaImageButton>(R.id.ib_play2).visibility = View.VISIBLE
                }
            }
            false
        }
        findViewById<QMUIAlphaImageButton>(R.id.ib_play2).setOnClickListener {
            //如果另一个正在播放，先暂停
            if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
                findViewById<VideoView>(R.id.video_view1).pause()
                findViewById<QMUIAlphaImageButton>(R.id.ib_play1).visibility = View.VISIBLE
            }
            findViewById<VideoView>(R.id.video_view2).start()
            findViewById<QMUIAlphaImageButton>(R.id.ib_play2).visibility = View.GONE
        }
    }

    private fun setupPlayers() {
        setupPlayer1()
        setupPlayer2()
    }

    /**
     * The position is saved before pausing, because currentPosition is what onResume seeks back
     * to.
     */
    override fun onPause() {
        if (findViewById<VideoView>(R.id.video_view1).isPlaying) {
            savedPosition1 = findViewById<VideoView>(R.id.video_view1).currentPosition
            findViewById<VideoView>(R.id.video_view1).pause()
            findViewById<QMUIAlphaImageButton>(R.id.ib_play1).visibility = View.VISIBLE
        }
        if (findViewById<VideoView>(R.id.video_view2).isPlaying) {
            savedPosition2 = findViewById<VideoView>(R.id.video_view2).currentPosition
            findViewById<VideoView>(R.id.video_view2).pause()
            findViewById<QMUIAlphaImageButton>(R.id.ib_play2).visibility = View.VISIBLE
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Seeks without starting playback. onPause already made the play button visible for any
        // player that was running.
        findViewById<VideoView>(R.id.video_view1).seekTo(savedPosition1)
        findViewById<VideoView>(R.id.video_view2).seekTo(savedPosition2)
    }

    companion object {
        /**
         * Anko's startActivity puts both pairs into the intent as extras. The code reads
         * videoPaths[0] and videoPaths[1], so the list needs at least two entries.
         */
        fun start(context: Context, videoPaths: ArrayList<String>, title: String) {
            context.startActivity<JoinerActivity>(
                "videoPaths" to videoPaths,
                "title" to title
            )
        }
    }
}
