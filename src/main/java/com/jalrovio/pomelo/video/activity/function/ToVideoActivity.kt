/*
 * Turns the image paths passed to the activity into an MP4 slideshow as soon as the screen opens.
 * saveVideo copies each image on a background thread into the temp directory under sequential
 * four-digit names. It then moves to the UI thread to run an FFmpeg image2 command over that
 * numbered pattern. Both callbacks delete the temp directory and report through empty_view on the
 * UI thread. On success the video is also added to the album, and it can be played from the result
 * view.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.widget.Toast
import com.luck.picture.lib.PictureSelector
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.AppUtils
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegExecutor
import kotlinx.android.synthetic.main.activity_fun_to_video.*
import org.jetbrains.anko.startActivity
import java.util.ArrayList

class ToVideoActivity : BaseFunctionActivity() {

    override fun initViews() {
        topbar.setTitle("图片转视频")
        topbar.addLeftBackImageButton().setOnClickListener { goBack() }
        // Conversion starts without any user action, and nothing runs if checkImagePaths fails.
        if (checkImagePaths()) {
            saveVideo()
        }
    }

    override fun saveVideo() {
        // The copies run on their own thread so the UI thread is not blocked by file I/O.
        val thread = Thread {
            for (j in imagePaths.indices) {
                // The index is zero-padded, so j = 12 becomes 0012.jpg and matches the %04d input
                // pattern. Because the loop numbers files from 0000 with no gaps, the image2
                // sequence reads every copy in order.
                val name = String.format("%04d", j)
                val imgName = App.getContext().tempDir + "/$name.jpg"//名称从0000递增
                println(imgName)
                FileNameUtils.copyFile(imagePaths[j], imgName)
            }
            //视频路径
            val path = App.getContext().videoDir + "/" + "video_" + FileNameUtils.getTimeStamp() + ".mp4"
            runOnUiThread {
                // -r 1 placed before -i reads the images at one per second, so each picture is on
                // screen for one second. The result is encoded with libx264 into path.
                FFmpegExecutor.execCmd(
                        arrayOf("-r", "1", "-f", "image2", "-i", "${App.getContext().tempDir}/%04d.jpg", "-vcodec", "libx264", path),
                        0L,
                        object : FFmpegCallback {
                            // The temp images are deleted on failure as well as success. Files
                            // left over from a run with more images would otherwise extend the
                            // numbered sequence the next time.
                            override fun onFailure() {
                                //删除临时生成的jpg图片
                                FileNameUtils.deleteDir(App.getContext().tempDir)
                                // View updates from the callbacks are posted to the UI thread.
                                runOnUiThread {
                                    empty_view.show("图片转视频失败！", "请检查图片是否异常已处理过！")
                                }
                            }

                            override fun onSuccess() {
                                //删除临时生成的jpg图片
                                FileNameUtils.deleteDir(App.getContext().tempDir)

                                runOnUiThread {
                                    AppUtils.insertToAlbum(mContext, path)
                                    empty_view.show(
                                            false,
                                            "图片转视频成功~",
                                            "视频已保存, 可在我的视频中查看",
                                            "播放视频") {
                                        // The result button opens the saved file in
                                        // PictureSelector's video player.
                                        PictureSelector.create(mActivity).externalPictureVideo(path)
                                    }
                                }

                            }
                            // Progress is ignored, and empty_view is updated only on completion.
                            override fun onProgress(progress: Float) {
                            }
                        })
            }
        }
        thread.start()
    }

    override fun goBack() {
        // Back is refused with a toast while empty_view.isLoading is true.
        if (empty_view.isLoading) {
            Toast.makeText(this, "正在处理中，请稍后...", Toast.LENGTH_SHORT).show()
        } else {
            super.goBack()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_to_video
    }

    companion object {
        fun start(context: Context, paths: ArrayList<String>, title: String) {
            context.startActivity<ToVideoActivity>(
                "imagePaths" to paths,
                "title" to title)
        }
    }
}
