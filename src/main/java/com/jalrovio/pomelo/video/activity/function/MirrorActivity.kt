/*
 * Previews a video in a square TextureView, flipped left to right, and saves a mirrored copy
 * through FFmpeg. When the view's surface is available, onSurfaceTextureAvailable builds a
 * MediaPlayer on it and loops playback. Once the player is prepared, updateTransform fits the
 * video into the square, keeps its aspect ratio and flips it horizontally. The mirror button
 * toggles the mirrored flag and flips the shared matrix again, so preview and flag stay in step,
 * and saveVideo writes a file only while the flag is set. The player and surface last from the
 * available callback to the destroyed callback.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import ffmpeg.VideoClipper
import kotlinx.android.synthetic.main.activity_fun_mirror.*
import org.jetbrains.anko.startActivity
import kotlin.math.min

/**
 * 视频镜像
 */
class MirrorActivity : BaseFunctionActivity(), TextureView.SurfaceTextureListener {
    private var surface: Surface? = null
    private var mediaPlayer: MediaPlayer? = null
    private var lastPosition = 0

    /**
     * Side length in pixels of the square the TextureView is resized to; it is also the base for
     * the flip pivot.
     */
    private var viewSize = 0f//TextureView的宽高
    /**
     * Shared by updateTransform and the mirror button, so each button flip is applied on top of
     * the fitted, already mirrored transform.
     */
    private val matrix = Matrix()
    /**
     * Starts true because updateTransform's negative x scale already shows the preview mirrored.
     */
    private var mirrored = true

    companion object {
        //全局函数
        fun start(context: Context, path: String, title: String) {
            context.startActivity<MirrorActivity>(
                "videoPath" to path,
                "title" to title
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_mirror
    }

    override fun initViews() {
        initTopBar(topbar)
        if (checkVideoPath()) {
            initListeners()
        }
    }

    private fun initListeners() {
        texture_view.surfaceTextureListener = this
        btn_mirror.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))

        //镜像
        btn_mirror.setOnClickListener {
            mirrored = !mirrored
            if (mirrored)
                btn_mirror.setColorFilter(ContextCompat.getColor(this@MirrorActivity, R.color.colorPrimary))
            else
                btn_mirror.setColorFilter(Color.WHITE)

            // Scaling x by -1 about the vertical centre line at viewSize / 2 flips the picture in
            // place; two presses return it to where it started.
            matrix.postScale(-1f, 1f, viewSize / 2, 0f)
            texture_view.setTransform(matrix)
            texture_view.postInvalidate()
        }
    }

    //计算视频比例和同步TextureView与MediaPlayer的大小
    private fun updateTransform() {
        //正方形缩放
        viewSize = min(texture_view.width, texture_view.height).toFloat()

        // viewSize is the shorter side of the view, so a 1080 x 1500 view is resized to a 1080 x
        // 1080 square.
        val lp = texture_view.layoutParams as FrameLayout.LayoutParams
        //设置 TextureView 大小
        lp.width = viewSize.toInt()
        lp.height = viewSize.toInt()
        texture_view.layoutParams = lp

        mediaPlayer!!.run {
            //获取视频宽高
            val vWidth = videoWidth.toFloat()
            val vHeight = videoHeight.toFloat()

            // Worked case, 1080 square and 1920 x 1080 video: the view first stretches the frame
            // to the square, preScale by 1920/1080 and 1 restores its proportions, preTranslate by
            // -420 and 0 centres it, and postScale by the smaller ratio 0.5625 about the centre
            // shrinks it to 1080 x 607.5, so the whole frame fits without cropping.
            var xScale = viewSize / vWidth
            val yScale = viewSize / vHeight

            //把视频中心点移动到 TextureView的中心
            matrix.preTranslate((viewSize - vWidth) / 2, (viewSize - vHeight) / 2)

            //按照视频的大小进行缩放
            matrix.preScale(vWidth / viewSize, vHeight / viewSize)

            //适配下宽高
            xScale = if (xScale < yScale) xScale else yScale

            //进行真正的缩放，到这里也就达到了放大到整个窗口的效果
            matrix.postScale(-xScale, xScale, viewSize / 2, viewSize / 2)

            // The negative x scale used above is what makes the preview start out mirrored,
            // matching mirrored being true.
            texture_view.setTransform(matrix)
            texture_view.postInvalidate()
        }
    }

    /**
     * 镜像视频并保存
     */
    override fun saveVideo() {
        // An unmirrored preview means the output would match the source, so nothing is written.
        if (!mirrored) {
            Toast.makeText(this, "未修改，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading()

        val app = App.getContext()
        //输出路径
        val outputDirPath = app.videoDir
        val videoName = FileNameUtils.getTimeStamp()
        val extension = FileNameUtils.getExtension(videoPath)
        val videoOutputPath = "${outputDirPath}/video_$videoName$extension"

        val cut = VideoClipper(videoPath)
        cut.rotation(0, true)
        FFmpegExecutor.exec(cut, FFmpegExecutor.OutputFile(videoOutputPath), createVideoListener(videoOutputPath))
    }

    override fun onPause() {
        // The player is null until the surface callback creates it, so pause and resume do nothing
        // before then.
        mediaPlayer?.run {
            if (isPlaying) {
                lastPosition = currentPosition
                pause()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer?.run {
            if (!isPlaying) {
                seekTo(lastPosition)
                start()
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureAvailable")
        this.surface = Surface(surface)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.apply {
            // prepare() is synchronous and blocks the calling thread until the source is loaded.
            setDataSource(videoPath)
            setSurface(this@MirrorActivity.surface)
            setOnPreparedListener {
                updateTransform()
                if (!mediaPlayer!!.isPlaying) {
                    mediaPlayer?.start() //准备好了就播放
                }
            }

            // Seeking to 0 and starting again on completion loops the preview.
            setOnCompletionListener {
                mediaPlayer?.apply {
                    seekTo(0)
                    start()
                }
            }

            // 装载和准备视频
            prepare()
        }
    }


    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        println("onSurfaceTextureDestroyed")
        // The surface and the player are released together, since the player draws into this
        // surface.
        this.surface?.release()
        this.surface = null
        mediaPlayer?.apply {
            if (isPlaying) {
                stop()
            }
            release()
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        println("onSurfaceTextureUpdated")
    }
}
