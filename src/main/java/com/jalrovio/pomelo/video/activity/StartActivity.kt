package com.jalrovio.pomelo.video.activity

import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.base.BaseActivity
import com.jalrovio.pomelo.video.view.PrivacyDialog
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_start

    override fun initViews() {

        // A false return means no dialog awaits a choice, so the home screen opens immediately.
        // Otherwise the dialog's buttons decide whether it opens.
        if (!PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
                    override fun onPositiveClick() {
                        startActivity<MainActivity>()
                        finish()
                    }

                    override fun onNegtiveClick() {//不同意就不打开应用
                        finish()
                    }
                })) {
            startActivity<MainActivity>()
            finish()
        }
    }
}
