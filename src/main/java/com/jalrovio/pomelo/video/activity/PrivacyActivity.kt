/*
 * Shows one bundled HTML document in a web view with JavaScript on, picking the page and the title
 * from an integer type extra. After each page finishes loading, it calls script functions in the
 * page to fill in the company name, the app name and a contact string.
 */
package com.jalrovio.pomelo.video.activity

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.base.BaseActivity
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_privacy

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {

        topBarLayout.addLeftBackImageButton().setOnClickListener { finish() }

        // A missing extra defaults to 0, the privacy policy. Type 2 gives the purchase notes, and
        // any other value gives the user agreement.
        val type = intent.getIntExtra("type", 0)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // These calls run in onPageFinished so the page's own script has loaded before its
                // functions are called. The strings are spliced between single quotes, and the
                // empty callbacks discard the results.
                webView.evaluateJavascript("setCompany('" + getString(R.string.companyname) + "')") {}
                webView.evaluateJavascript("textModify('" + getString(R.string.app_name) + "')") {}
                webView.evaluateJavascript("setQQ('service@app.example')") {}
            }
        }

        when (type) {
            0 -> {
                topBarLayout.setTitle("隐私政策")
                webView.loadUrl("file:///android_asset/privacy_policy.html")
            }
            2 -> {
                topBarLayout.setTitle("购买须知")
                webView.loadUrl("file:///android_asset/vip.html")
            }
            else -> {
                topBarLayout.setTitle("用户协议")
                webView.loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    companion object {
        @JvmStatic
        fun startPrivacy(context: Context?, type: Int) {
            if (context == null) {
                return
            }
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }
}
