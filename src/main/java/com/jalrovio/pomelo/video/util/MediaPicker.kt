/*
 * Opens the picture-selector gallery for videos or images and returns the chosen file paths to a
 * callback. Every request goes through pick, which sets the mime type, Glide as image loader, no
 * camera entry, and the selection limit.
 */
package com.jalrovio.pomelo.video.util

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

object MediaPicker {

    /**
     * The callback only fires on a non-empty result, so index 0 is always present.
     */
    fun pickVideo(activity: Activity, callback: (String) -> Unit) =
        pick(activity, PictureMimeType.ofVideo(), 1) { callback(it[0]) }

    fun pickVideos(activity: Activity, max: Int, callback: (ArrayList<String>) -> Unit) =
        pick(activity, PictureMimeType.ofVideo(), max, callback)

    fun pickImages(activity: Activity, max: Int, callback: (ArrayList<String>) -> Unit) =
        pick(activity, PictureMimeType.ofImage(), max, callback)

    private fun pick(activity: Activity, mimeType: Int, max: Int, callback: (ArrayList<String>) -> Unit) {
        // A maximum of 1 switches to single selection; any other value allows several, up to max.
        PictureSelector.create(activity)
            .openGallery(mimeType)
            .imageEngine(GlideEngine)
            .isCamera(false)
            .selectionMode(if (max == 1) PictureConfig.SINGLE else PictureConfig.MULTIPLE)
            .maxSelectNum(max)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    // A cancelled or empty pick never calls the callback. Each path is realPath
                    // when set, else path.
                    if (result.isNotEmpty()) callback(result.mapTo(ArrayList<String>()) { it.realPath ?: it.path })
                }

                override fun onCancel() {}
            })
    }

    /**
     * All loading variants go through the three-argument loadImage, so grid, folder and preview
     * images load the same way.
     */
    private object GlideEngine : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        override fun loadImage(
            context: Context, url: String, imageView: ImageView,
            longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
        ) = loadImage(context, url, imageView)

        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) =
            loadImage(context, url, imageView)

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) =
            loadImage(context, url, imageView)
    }
}
