/*
 * Lets the user choose a time range and a rectangular region of a video, then exports that
 * trimmed, cropped clip through FFmpeg. On the player's first prepare, the crop view is resized to
 * match the video's aspect ratio and the range seek bar is set up. Seek bar callbacks store the
 * start and end seconds, and the ratio list can lock the crop window's shape. saveVideo maps the
 * crop window's edges from view pixels to video pixels and passes them, with the time range, to a
 * VideoClipper. The playback position is saved on pause and restored on resume and on every
 * prepare.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.edmodo.cropper.AspectRatioAdapter
import com.edmodo.cropper.cropwindow.edge.Edge
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import com.jalrovio.pomelo.video.util.AppUtils
import ffmpeg.FFmpegExecutor
import ffmpeg.VideoClipper
import kotlinx.android.synthetic.main.activity_fun_cc.*
import org.jetbrains.anko.startActivity

class CcActivity : BaseFunctionActivity() {
    private var startTime = 0
    private var endTime = 0
    /**
     * Playback position in milliseconds, used by seekTo both in onResume and in the prepare
     * listener.
     */
    private var savedPosition = 0
    /**
     * The four crop fields are in video pixels and are only set inside saveVideo.
     */
    private var cropWidth = 0f
    private var cropHeight = 0f
    private var cropLeft = 0f
    private var cropTop = 0f
    /**
     * Keeps the layout and seek bar setup to the first prepare, so later prepares only seek and
     * restart playback.
     */
    private var prepared = false
    private var videoWidth = 0
    private var videoHeight = 0

    companion object launcher {
        /**
         * @param context   上下文
         * @param path      需要处理的视频路径
         * @param title     显示的标题
         */
        fun start(context: Context, path: String, title: String) {
            context.startActivity<CcActivity>("videoPath" to path, "title" to title)
        }
    }

    private fun setupPlayerAndCrop() {
        video_view.setOnPreparedListener { mp ->
            if (!video_view.isPlaying) {
                video_view.seekTo(savedPosition)
                video_view.start()
            }
            if (!prepared) {
                videoWidth = mp.videoWidth
                videoHeight = mp.videoHeight
                val params = crop_view.layoutParams
                // Example: a 1920x1080 video gives a ratio of about 1.78. A 1080x1200 crop view
                // gives 0.9, so the video is wider and the view becomes 1080 wide and 607 high.
                val aspectRatio = videoWidth.toFloat() / videoHeight
                val displayAspectRatio =
                    crop_view.width.toFloat() / crop_view.height.toFloat()

                if (aspectRatio > displayAspectRatio) {
                    // 视频宽高比较大，按宽度进行缩放
                    params.width = crop_view.width
                    params.height = (crop_view.width / aspectRatio).toInt()
                } else {
                    // 视频宽高比较小，按高度进行缩放
                    params.width = (crop_view.height * aspectRatio).toInt()
                    params.height = crop_view.height
                }
                crop_view.layoutParams = params
                // A blank bitmap of the fitted size gives the crop view an image area the same
                // shape as the video frame.
                crop_view.setImageBitmap(
                    Bitmap.createBitmap(
                        params.width,
                        params.height,
                        Bitmap.Config.ARGB_8888
                    )
                )
                video_seek_bar.setSeekBarChangeListener { startValue, endValue ->
                    tv_time1.text = AppUtils.formatTime(startValue)
                    tv_time2.text = AppUtils.formatTime(endValue)
                    // Seek bar values are in milliseconds, and integer division drops the
                    // fraction, so 2500 becomes 2 seconds.
                    startTime = startValue / 1000
                    endTime = endValue / 1000
                    tv_video_cutter_time.text = AppUtils.formatDuration("裁剪时长：", endTime, startTime)
                }
                video_seek_bar.setMaxValue(mp.duration)
                video_seek_bar.setLeftProgress(0)
                video_seek_bar.setRightProgress(mp.duration)
                // A minimum gap of 0 lets both handles meet, which gives a zero-length trim.
                video_seek_bar.setProgressMinDiff(0)
                prepared = true
            }
        }
        playVideo(video_view, videoPath)
        recycler_crop.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recycler_crop.adapter = AspectRatioAdapter().apply {
            setSelectedColor(
                ContextCompat.getColor(
                    this@CcActivity,
                    R.color.colorPrimary
                )
            )
            setOnRatioSelectedListener { model ->
                crop_view.setFixedAspectRatio(model.isFixed)
                // The ratio is applied only for fixed choices; a free choice just unlocks the
                // window.
                if (model.isFixed) {
                    crop_view.setAspectRatio(model.x, model.y)
                }
            }
        }
    }

    override fun initViews() {
        initTopBar(topBar)
        // Player and crop setup run only when checkVideoPath returns true.
        if (checkVideoPath()) {
            setupPlayerAndCrop()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_fun_cc

    override fun saveVideo() {
        showLoading()
        // Edge coordinates are in crop view pixels and are scaled by video size over view size.
        // Example: a 1080-wide view, a 1920-wide video and a left edge at 270 give 480.
        cropLeft = Edge.LEFT.coordinate * videoWidth / crop_view.width
        cropTop = Edge.TOP.coordinate * videoHeight / crop_view.height
        cropWidth =
            Edge.RIGHT.coordinate * videoWidth / crop_view.width - cropLeft
        cropHeight =
            Edge.BOTTOM.coordinate * videoHeight / crop_view.height - cropTop
        val outFile =
            "${App.getContext().videoDir}/video_${FileNameUtils.getTimeStamp()}${FileNameUtils.getExtension(videoPath)}"
        val clipper = VideoClipper(videoPath).apply {
            // trim receives the start time and a duration, both in whole seconds.
            trim(startTime, endTime - startTime)
            crop(cropWidth, cropHeight, cropLeft, cropTop)
        }
        FFmpegExecutor
            .exec(clipper, FFmpegExecutor.OutputFile(outFile), createVideoListener(outFile))
    }

    override fun onPause() {
        // The position is stored only while the video is playing, so a pause with nothing playing
        // keeps the earlier value.
        if (video_view.isPlaying) {
            savedPosition = video_view.currentPosition
            video_view.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!video_view.isPlaying) {
            video_view.seekTo(savedPosition)
            video_view.start()
        }
    }
}
