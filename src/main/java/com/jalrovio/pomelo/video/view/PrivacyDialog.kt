/*
 * Shows the consent dialog until the user agrees. The agreement is stored in shared preferences,
 * so later calls return false without showing anything. Both policy names in the dialog text
 * become tappable spans that open the matching policy page, type 0 or 1. The two buttons dismiss
 * the dialog and report the choice to the listener.
 */
package com.jalrovio.pomelo.video.view

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.activity.PrivacyActivity

object PrivacyDialog {

    private const val KEY_AGREED = "privacy_agreed"

    interface OnClickBottomListener {
        fun onPositiveClick()
        fun onNegtiveClick()
    }

    fun showPrivacy(activity: Activity, listener: OnClickBottomListener): Boolean {
        val prefs = activity.getSharedPreferences("privacy", Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_AGREED, false)) return false
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy, null)
        // Not cancelable, so only the two buttons close it.
        val dialog = AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
        val content = view.findViewById<TextView>(R.id.tv_privacy_content)
        val text = SpannableStringBuilder(content.text)
        addLink(text, "《隐私政策》") { PrivacyActivity.startPrivacy(activity, 0) }
        addLink(text, "《用户协议》") { PrivacyActivity.startPrivacy(activity, 1) }
        content.text = text
        // Without LinkMovementMethod the ClickableSpans receive no taps.
        content.movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<View>(R.id.btn_agree).setOnClickListener {
            // Saved before the listener runs. Declining writes nothing, so the dialog shows again
            // on the next call.
            prefs.edit().putBoolean(KEY_AGREED, true).apply()
            dialog.dismiss()
            listener.onPositiveClick()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            listener.onNegtiveClick()
        }
        dialog.show()
        return true
    }

    // Links the label where the text holds it, else appends it.
    private fun addLink(text: SpannableStringBuilder, label: String, action: () -> Unit) {
        // Only the first occurrence is linked. If a 10-character text lacks the label, the label
        // is appended and the span covers 10 to 10 plus its length.
        var start = text.indexOf(label)
        if (start < 0) {
            start = text.length
            text.append(label)
        }
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()
        }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
