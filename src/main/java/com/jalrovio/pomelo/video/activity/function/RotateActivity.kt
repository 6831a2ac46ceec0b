/*
 * Previews a video on a TextureView and lets the user turn it in 90-degree steps before exporting
 * a turned copy. The MediaPlayer is created, bound to the surface and prepared when the texture
 * becomes available. It loops on completion and is released when the texture is destroyed, while
 * onPause and onResume pause and resume it through savedPosition. Each rotate tap turns the view
 * and updates rotation. saveVideo turns that value into the degree passed to VideoClipper, which
 * FFmpegExecutor writes to a time-stamped file in the app's video directory.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.Toast
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import ffmpeg.VideoClipper
import kotlinx.android.synthetic.main.activity_fun_rotate.*
import org.jetbrains.anko.startActivity

class RotateActivity : BaseFunctionActivity(), TextureView.SurfaceTextureListener {

    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    /**
     * Position handed to seekTo when a paused player is resumed, until onPause stores the current
     * position.
     */
    private var savedPosition = 100
    private var rotation = 360     // 当前旋转角度，依次为 360、270、180、90

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<RotateActivity>(
                    "videoPath" to path,
                    "title" to title
            )
        }
    }

    override fun getLayoutId() = R.layout.activity_fun_rotate

    private fun initListeners() {
        texture_view.surfaceTextureListener = this
        // 旋转
        ib_rotate.setOnClickListener {
            // Taps before the player exists are ignored. From 360 each tap goes to 270, 180, 90,
            // then 0. At 0 the view is set back to 0 and the field to 360, so saveVideo sees a
            // degree of 0, 90, 180 or 270.
            if (player != null) {
                // 更新视频旋转角度
                rotation -= 90
                texture_view.rotation = rotation.toFloat()
                if (rotation <= 0) {
                    rotation = 360
                }
            }
        }
    }

    /**
     * 调整TextureView的大小，使视频按正常比例显示
     */
    private fun fitTextureView() {
        // The view becomes a square whose side is its shorter edge, so turning it about its centre
        // by any multiple of 90 degrees keeps the same bounds. The method needs a prepared player
        // to read the video size.
        val maxWidth = texture_view.width.coerceAtMost(texture_view.height).toFloat()
        val params = texture_view.layoutParams as FrameLayout.LayoutParams
        params.width = maxWidth.toInt()
        params.height = params.width
        texture_view.layoutParams = params
        val videoWidth = player!!.videoWidth.toFloat()
        val videoHeight = player!!.videoHeight.toFloat()
        val scaleX = maxWidth / videoWidth
        val scaleY = maxWidth / videoHeight

        //使用Matrix使Textureview中的视频按原始视频比例显示，否则显示效果是素材的宽高比在contentview中占满
        val matrix = Matrix()
        // 因为View的pivot默认就是View的中心点，故先位移至中心点，再按原始比例缩放
        matrix.preTranslate((maxWidth - videoWidth) / 2, (maxWidth - videoHeight) / 2)
        // Applied to the content, the preScale first undoes the default stretch to the view size,
        // the translate centres the video in the square, and the postScale shrinks it evenly by
        // the smaller ratio. A 1920x1080 video in a 1000 square gives scaleX 0.52 and scaleY 0.93,
        // so both axes scale by 0.52 to 1000x562 and the whole frame fits.
        matrix.preScale(videoWidth / maxWidth, videoHeight / maxWidth)
        if (scaleX >= scaleY) {
            matrix.postScale(scaleY, scaleY, maxWidth / 2, maxWidth / 2)
        } else {
            matrix.postScale(scaleX, scaleX, maxWidth / 2, maxWidth / 2)
        }
        texture_view.setTransform(matrix)
        texture_view.postInvalidate()
    }

    override fun initViews() {
        initTopBar(topbar)
        if (checkVideoPath()) {
            initListeners()
        }
    }

    override fun saveVideo() {
        // A rotation of 270 after one tap gives a degree of 90. A degree of 0 means no turn, so
        // nothing is exported.
        val degree = 360 - rotation
        if (degree == 0) {
            Toast.makeText(this, "未操作，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }
        if (player != null && player!!.isPlaying) {
            player!!.pause()
        }
        showLoading()
        val outputDir = App.getContext().videoDir
        val outputFileName = FileNameUtils.getTimeStamp()
        val extension = FileNameUtils.getExtension(videoPath)
        val dest = "$outputDir/video_$outputFileName$extension"
        val clipper = VideoClipper(videoPath)
        clipper.rotation(degree, false)
        FFmpegExecutor.exec(clipper, FFmpegExecutor.OutputFile(dest), createVideoListener(dest))
    }

    override fun onPause() {
        player?.apply {
            if (isPlaying) {
                savedPosition = currentPosition
                pause()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player?.apply {
            if (!isPlaying) {
                seekTo(savedPosition)
                start()
            }
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureAvailable")
        this.surface = Surface(surface)
        player = MediaPlayer()
        player?.setDataSource(videoPath)
        player?.setSurface(this.surface)
        player?.setOnPreparedListener {
            fitTextureView()
            if (!player!!.isPlaying) {
                player?.start()
            }
        }
        player?.setOnCompletionListener {
            println("setOnCompletionListener")
            player?.seekTo(0)
            player?.start()
        }
        player?.prepare()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        println("onSurfaceTextureSizeChanged")
    }

    /**
     * Returning true tells the TextureView that it may release the SurfaceTexture itself after
     * this call.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        println("onSurfaceTextureDestroyed")
        this.surface?.release()
        this.surface = null
        player?.apply {
            if (isPlaying) {
                stop()
            }
            release()
        }
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        println("onSurfaceTextureUpdated")
    }

}
