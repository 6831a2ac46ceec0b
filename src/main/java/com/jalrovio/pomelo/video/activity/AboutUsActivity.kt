/*
 * Shows the about screen with a titled top bar whose back button runs the normal back handling,
 * then fills in the version label.
 */
package com.jalrovio.pomelo.video.activity

import android.annotation.SuppressLint
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.base.BaseActivity
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity() {

    @SuppressLint("SetTextI18n")
    override fun initViews() {

        topBarLayout.setTitle("关于我们")
        topBarLayout.addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }

        // Fixed text that is not read from the installed package, so it must be edited by hand
        // when the version changes.
        tv_app_version.text = "V1.0"
    }

    override fun getLayoutId() = R.layout.activity_about_us
}
