/*
 * Shows one image, given by the "imagePath" extra, in a photo view loaded by Glide; the top bar's
 * back button closes the screen.
 */
package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import com.bumptech.glide.Glide
import com.jalrovio.pomelo.video.R
import kotlinx.android.synthetic.main.activity_fun_preview_pic.*
import org.jetbrains.anko.startActivity

class PreviewPicActivity : BaseFunctionActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context, path: String) {
            context.startActivity<PreviewPicActivity>(
                    "imagePath" to path
            )
        }
    }

    override fun getLayoutId() = R.layout.activity_fun_preview_pic

    override fun initViews() {
        topbar.addLeftBackImageButton().setOnClickListener { finish() }
        // Without an image path nothing is loaded and the view stays empty.
        if (hasImagePath()) {
            Glide.with(this).load(imagePath).into(photo_view)
        }
    }

    override fun saveVideo() {

    }

}
