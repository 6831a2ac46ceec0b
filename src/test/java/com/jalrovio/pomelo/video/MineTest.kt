/*
 * Robolectric tests of the profile menu and what it opens. They cover each row's target screen and
 * type extra, and the feedback and about screens. They also check the policy pages and their
 * script, and the my-videos list with storage permission granted and denied.
 */
package com.jalrovio.pomelo.video

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrovio.pomelo.video.activity.AboutUsActivity
import com.jalrovio.pomelo.video.activity.FeedbackActivity
import com.jalrovio.pomelo.video.activity.MineActivity
import com.jalrovio.pomelo.video.activity.PrivacyActivity
import com.jalrovio.pomelo.video.activity.function.MyVideoActivity
import com.jalrovio.pomelo.video.adapter.VideoAdapter
import com.jalrovio.pomelo.video.entity.MediaModel
import com.luck.picture.lib.PictureVideoPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.qmuiteam.qmui.R as QMUI

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * The pair the my-videos screen must request, in this order.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @Test
    fun eachRowOpensItsScreen() {
        val mine = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        val rows = mine.findViewById<RecyclerView>(R.id.recycler_mine)
        val opened = (0..3).map {
            rows.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            // A screen opened without a type extra records -1, which marks the feedback and about
            // rows.
            shadowOf(mine).nextStartedActivity.let { i -> i.component!!.className to i.getIntExtra("type", -1) }
        }
        assertEquals(listOf(FeedbackActivity::class.java.name to -1, PrivacyActivity::class.java.name to 0,
            AboutUsActivity::class.java.name to -1, PrivacyActivity::class.java.name to 1), opened)
    }

    @Test
    fun feedbackThanksAndClosesAndAboutShowsTheVersion() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Submitting with nothing typed is enough to get the thanks toast and close the screen.
        feedback.findViewById<View>(R.id.tvSubmit).performClick()
        assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V1.0", about.findViewById<TextView>(R.id.tv_app_version).text)
    }

    @Test
    fun policyPagesLoadTheirAssetAndGetTheNames() {
        val app = RuntimeEnvironment.getApplication()
        val script = app.assets.open("policy.js").bufferedReader().readText()
        // The asset script must define the three functions the pages call.
        listOf("setCompany", "textModify", "setQQ").forEach { assertTrue(script.contains("function $it(")) }
        // Types 0, 1 and 2 must load the three listed asset pages, each of which includes the
        // script.
        for ((type, page) in listOf(0 to "privacy_policy.html", 1 to "user_agreement.html", 2 to "vip.html")) {
            val intent = Intent(app, PrivacyActivity::class.java).putExtra("type", type)
            val web = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.webView)
            assertEquals("file:///android_asset/$page", shadowOf(web).lastLoadedUrl)
            assertTrue(app.assets.open(page).bufferedReader().readText().contains("<script src=\"policy.js\">"))
            // Robolectric's WebView loads nothing, so the test fires onPageFinished itself. The
            // screen must then run a script starting with setQQ(.
            shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
            assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("setQQ("))
        }
    }

    @Test
    fun grantedListsTheVideosNewestFirstAndPlaysOne() {
        // Both permissions are granted before launch so the screen lists at once instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val dir = App.getContext().videoDir
        // Explicit modification times make the order certain: 2,000,000 ms is newer than 1,000,000
        // ms, so video_2 comes first. The .txt file is dropped by its extension.
        val old = File(dir, "video_1.mp4").apply { writeText("v"); setLastModified(1_000_000) }.path
        val new = File(dir, "video_2.mp4").apply { writeText("v"); setLastModified(2_000_000) }.path
        File(dir, "note.txt").writeText("not a video")
        val myVideo = Robolectric.buildActivity(MyVideoActivity::class.java).setup().get()
        val list = myVideo.findViewById<RecyclerView>(R.id.recycler_my_video)
        val adapter = list.adapter as VideoAdapter
        assertEquals(listOf(new, old), adapter.items.map { it.path })
        assertEquals(View.GONE, myVideo.findViewById<View>(R.id.empty_view).visibility)
        Thread.sleep(800) // the picker library ignores a call within 800 ms of the last one
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val play = shadowOf(myVideo).nextStartedActivity
        assertEquals(PictureVideoPlayActivity::class.java.name, play.component!!.className)
        // Any extra holding the newest path passes, whatever its key.
        assertTrue(play.extras!!.keySet().any { play.extras!!.get(it) == new })
    }

    @Test
    fun deniedShowsTheMessageAndItsButtonOpensTheSettings() {
        // Without a grant, starting the screen requests both permissions. The test answers by
        // calling the result handler with a denial for each.
        val myVideo = Robolectric.buildActivity(MyVideoActivity::class.java).setup().get()
        val request = shadowOf(myVideo).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        myVideo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("未授予访问存储权限，无法查看我的视频", myVideo.findViewById<TextView>(QMUI.id.empty_view_title).text)
        // The empty view's button must lead to this app's details page in system settings.
        myVideo.findViewById<View>(QMUI.id.empty_view_button).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(myVideo).nextStartedActivity.action)
    }
}
