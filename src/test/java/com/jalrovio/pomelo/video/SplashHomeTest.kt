/*
 * Tests the splash consent flow and the home grid. Agreeing opens the home and is remembered, and
 * declining closes the app. The grid's twelve tools span two pages, each with its own indicator. A
 * tool opens with the video chosen in the picker.
 */
package com.jalrovio.pomelo.video

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalrovio.pomelo.video.activity.MainActivity
import com.jalrovio.pomelo.video.activity.MineActivity
import com.jalrovio.pomelo.video.activity.StartActivity
import com.jalrovio.pomelo.video.activity.function.CutActivity
import com.jalrovio.pomelo.video.activity.function.MyVideoActivity
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashHomeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Pops the next intent the activity started, or null when it started none.
     */
    private fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun consentIsAskedOnceThenTheHomeOpens() {
        val first = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(first)!!.component!!.className)
        assertTrue(first.isFinishing)

        // The agreement saved by the first run carries over, so the second launch goes straight to
        // the home.
        val second = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted(second)!!.component!!.className)
        assertTrue(second.isFinishing)
        // No new dialog was made, so the latest is still the first one, now dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun declineClosesTheApp() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        // Declining finishes the splash without starting the home.
        assertTrue(start.isFinishing)
        assertNull(nextStarted(start))
    }

    @Test
    fun homeShowsTwelveToolsOnTwoPagesAndOpensThem() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.recycler_main)
        assertEquals(12, grid.adapter!!.itemCount)
        assertTrue(home.findViewById<View>(R.id.v_main_page1).isSelected)
        // Scrolling one grid width moves to page two; idling lets the posted scroll handling
        // update the indicators.
        grid.scrollBy(grid.width, 0)
        TestMedia.idle()
        assertTrue(home.findViewById<View>(R.id.v_main_page2).isSelected)
        assertFalse(home.findViewById<View>(R.id.v_main_page1).isSelected)
        // the last item of page two is My videos, which opens without a picker
        grid.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        assertEquals(MyVideoActivity::class.java.name, nextStarted(home)!!.component!!.className)

        home.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertEquals(MineActivity::class.java.name, nextStarted(home)!!.component!!.className)
    }

    @Test
    fun aToolOpensWithThePickedVideo() {
        // A one-second clip is enough, since it only has to exist and be registered with the
        // shadows.
        val video = TestMedia.clip(tmp.root, "in.mp4", seconds = 1)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = home.findViewById<RecyclerView>(R.id.recycler_main)
        grid.scrollBy(grid.width, 0)
        TestMedia.idle()
        // Position 6, on page two, is the cut tool, which asks for a video through the picker
        // first.
        grid.findViewHolderForAdapterPosition(6)!!.itemView.performClick()
        assertEquals(PictureSelectorActivity::class.java.name, nextStarted(home)!!.component!!.className)
        // Calls the picker's stored result listener directly, as the gallery would after a pick;
        // both path fields hold the clip.
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { path = video; realPath = video }))
        val tool = nextStarted(home)!!
        assertEquals(CutActivity::class.java.name, tool.component!!.className)
        // The tool receives the picked path under videoPath and the entry's name under title.
        assertEquals(video, tool.getStringExtra("videoPath"))
        assertEquals("时长剪辑", tool.getStringExtra("title"))
    }
}
