/*
 * Shows the personal center as a vertical list of four image rows and opens a screen for the
 * tapped row. Feedback and about-us open directly. The privacy policy and the user agreement open
 * in the shared document screen, chosen by a type code.
 */
package com.jalrovio.pomelo.video.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.adapter.MineMenuAdapter
import com.jalrovio.pomelo.video.base.BaseActivity
import kotlinx.android.synthetic.main.activity_mine.*
import org.jetbrains.anko.startActivity

class MineActivity : BaseActivity() {

    override fun initViews() {

        topBarLayout.setTitle("个人中心")
        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }

        // Each row is only an image resource, and its index is the position checked in the click
        // handler below, so the two lists must keep the same order.
        val menuItems = ArrayList<Int>()
        menuItems.add(R.mipmap.icon_set_feedback)
        menuItems.add(R.mipmap.icon_set_privacy_policy)
        menuItems.add(R.mipmap.icon_set_about_us)
        menuItems.add(R.mipmap.icon_set_user_agreement)

        val adapter = MineMenuAdapter(menuItems)
        adapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> startActivity<FeedbackActivity>()
                1 -> {//隐私协议
                    // Type 0 selects the privacy-policy page in PrivacyActivity.
                    PrivacyActivity.startPrivacy(this, 0)
                }
                2 -> {
                    startActivity<AboutUsActivity>()
                }
                3 -> {//用户协议
                    // Type 1 has no branch of its own in PrivacyActivity and reaches the user
                    // agreement through its else branch.
                    PrivacyActivity.startPrivacy(this, 1)
                }
            }
        }
        recycler_mine.layoutManager = LinearLayoutManager(this)
        recycler_mine.adapter = adapter
    }

    override fun getLayoutId() = R.layout.activity_mine
}
