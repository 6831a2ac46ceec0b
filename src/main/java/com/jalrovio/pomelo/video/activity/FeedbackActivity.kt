/*
 * Shows the feedback screen; the submit button reads no input, it only shows a long thank-you
 * toast and then closes the screen, the same way the back button does.
 */
package com.jalrovio.pomelo.video.activity

import android.widget.Toast
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.base.BaseActivity
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {

    override fun initViews() {

        topBarLayout.setTitle("给点意见")
        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }

        tvSubmit.setOnClickListener {
            Toast.makeText(this, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun getLayoutId() = R.layout.activity_feedback
}
