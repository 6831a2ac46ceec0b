/*
 * Shared base for the single-tool screens. It reads input paths from the launching intent and
 * wires the top bar's back and save buttons. It checks inputs with a toast and builds the FFmpeg
 * callbacks that end a run. saveVideo is left to each tool; showLoading and the two listener
 * builders let it show a tip while work runs. On success the output is handed to the media
 * scanner, opened in a viewer and the screen closes. On failure the screen stays open with a
 * toast.
 */
package com.jalrovio.pomelo.video.activity.function

import android.widget.Toast
import android.widget.VideoView
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.base.BaseActivity
import com.jalrovio.pomelo.video.util.AppUtils
import com.luck.picture.lib.PictureSelector
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import ffmpeg.FFmpegCallback
import java.io.File

abstract class BaseFunctionActivity : BaseActivity() {

    /**
     * Each extra is read once, on first use. A missing one becomes an empty value rather than
     * null, which the check functions below reject with a toast.
     */
    val videoPath by lazy { intent.getStringExtra("videoPath") ?: "" }
    val videoPaths by lazy { intent.getStringArrayListExtra("videoPaths") ?: ArrayList() }
    val imagePath by lazy { intent.getStringExtra("imagePath") ?: "" }
    val imagePaths by lazy { intent.getStringArrayListExtra("imagePaths") ?: ArrayList() }

    private val loading by lazy {
        QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord("正在处理...")
            .create(false)
    }

    abstract fun saveVideo()

    open fun goBack() = finish()

    /**
     * System back and the top bar's back button both go through goBack, so one override covers
     * both.
     */
    override fun onBackPressed() = goBack()

    fun initTopBar(topBar: QMUITopBarLayout) {
        topBar.setTitle(intent.getStringExtra("title"))
        topBar.addLeftBackImageButton().setOnClickListener { goBack() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_image).setOnClickListener { saveVideo() }
    }

    fun checkVideoPath() = verify(File(videoPath).isFile, "视频路径错误")

    fun checkVideoPaths() = verify(videoPaths.size >= 2, "请选择两个视频")

    fun checkImagePaths() = verify(imagePaths.isNotEmpty(), "请选择图片")

    fun hasImagePath() = imagePath.isNotEmpty()

    fun playVideo(videoView: VideoView, path: String) = videoView.setVideoPath(path)

    fun showLoading() = loading.show()

    fun hideLoading() = loading.dismiss()

    fun createVideoListener(path: String): FFmpegCallback =
        createListener(path) { PictureSelector.create(this).externalPictureVideo(path) }

    fun createImageListener(path: String): FFmpegCallback =
        createListener(path) { PreviewPicActivity.start(this, path) }

    // Callbacks come from a worker thread.
    private fun createListener(path: String, open: () -> Unit) = object : FFmpegCallback {
        // The tip is hidden and the file handed to the media scanner before the viewer opens, and
        // finish comes last so the viewer starts from a live activity.
        override fun onSuccess() = runOnUiThread {
            hideLoading()
            AppUtils.insertToAlbum(this@BaseFunctionActivity, path)
            toast("保存成功~")
            open()
            finish()
        }

        override fun onFailure() = runOnUiThread {
            hideLoading()
            toast("处理失败，可能格式不支持或已处理过！")
        }

        override fun onProgress(progress: Float) {}
    }

    private fun verify(ok: Boolean, msg: String): Boolean {
        if (!ok) toast(msg)
        return ok
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
