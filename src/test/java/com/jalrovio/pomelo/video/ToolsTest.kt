/*
 * End-to-end tests of the editing tools. Each test opens a screen with real ffmpeg-made input and
 * acts through views, shadows and direct listener calls. It saves through the top bar, then waits
 * on the main looper for the result toast. The output is checked with ffprobe and, for visual
 * edits, with PSNR against the expected transform of the input. A screen with nothing to save must
 * toast and write no file. Bad input must end in the failure toast with the screen left open.
 */
package com.jalrovio.pomelo.video

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.CheckBox
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.jalrovio.pomelo.video.activity.function.CcActivity
import com.jalrovio.pomelo.video.activity.function.CutActivity
import com.jalrovio.pomelo.video.activity.function.InvertedActivity
import com.jalrovio.pomelo.video.activity.function.JoinerActivity
import com.jalrovio.pomelo.video.activity.function.MirrorActivity
import com.jalrovio.pomelo.video.activity.function.MuteActivity
import com.jalrovio.pomelo.video.activity.function.PreviewPicActivity
import com.jalrovio.pomelo.video.activity.function.RotateActivity
import com.jalrovio.pomelo.video.activity.function.SlowFastActivity
import com.jalrovio.pomelo.video.activity.function.ToGifActivity
import com.jalrovio.pomelo.video.activity.function.ToVideoActivity
import com.jalrovio.pomelo.video.view.VideoSliceSeekBar
import com.jaygoo.widget.RangeSeekBar
import com.qmuiteam.qmui.widget.QMUIEmptyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The failure toast shown by BaseFunctionActivity's FFmpeg callback.
     */
    private val failed = "处理失败，可能格式不支持或已处理过！"

    private fun clip(name: String = "in.mp4", width: Int = 320, height: Int = 240, audio: Boolean = true) =
        TestMedia.clip(tmp.root, name, 4, width, height, audio)

    private inline fun <reified T : Activity> open(key: String, value: Any?): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java).putExtra("title", "t")
        @Suppress("UNCHECKED_CAST")
        if (value is ArrayList<*>) intent.putStringArrayListExtra(key, value as ArrayList<String>) else intent.putExtra(key, value as String?)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun save(activity: Activity) = activity.findViewById<View>(R.id.top_bar_right_image).performClick()

    /** The video a tool saved, once its success toast shows. */
    private fun saved(): TestMedia.Info {
        // Waiting for either toast lets a failure end the wait at once instead of running to the
        // timeout; the next assertion then reports it.
        TestMedia.idleUntil { ShadowToast.getTextOfLatestToast() in listOf("保存成功~", failed) }
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast())
        // The newest output is taken to be the file whose name sorts last.
        return TestMedia.probe(TestMedia.videos().maxByOrNull { it.name }!!.path)
    }

    private fun refused(activity: Activity, toast: String) {
        save(activity)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // Nothing may be written to the video folder when saving is refused.
        assertTrue(TestMedia.videos().isEmpty())
    }

    private fun range(activity: Activity, bar: Int, leftMs: Int, rightMs: Int) = activity.findViewById<VideoSliceSeekBar>(bar).run {
        // Left is set before right, and each call is clamped against the other thumb's current
        // value and the bar's minimum gap.
        setLeftProgress(leftMs)
        setRightProgress(rightMs)
    }

    private fun prepared(activity: Activity, id: Int = R.id.video_view) = TestMedia.prepare(activity.findViewById<VideoView>(id))

    private fun near(expected: Double, actual: Double) = assertEquals(expected, actual, 0.3)

    /** PSNR of the output against the input put through [filter]: high when the output is that edit of the input. */
    private fun psnr(input: String, output: File, filter: String): Double {
        val log = TestMedia.run("ffmpeg", "-i", input, "-i", output.path, "-filter_complex", "[0:v]$filter,format=yuv420p[a];[1:v]format=yuv420p[b];[a][b]psnr", "-f", "null", "-")
        // ffmpeg prints inf for identical frames, which is not a number, so it is read as 99.
        // Anything above 30 means the output matches the filtered input.
        return Regex("average:(inf|[\\d.]+)").find(log)!!.groupValues[1].toDoubleOrNull() ?: 99.0
    }

    private fun texture(activity: Activity) = activity.findViewById<TextureView>(R.id.texture_view).surfaceTextureListener!!

    /**
     * Calls the screen's surface listener with a 320×240 surface, as Android does when the texture
     * view's surface becomes available.
     */
    private fun surfaceShown(activity: Activity) = texture(activity).onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)

    /** The user leaves: the screen pauses, then its surface goes, and the player must be released. */
    private fun releasedOnLeave(activity: Activity, field: String) {
        val player = ReflectionHelpers.getField<MediaPlayer>(activity, field)
        // Pause comes before the surface is destroyed, the order Android uses when the user
        // leaves. The player read beforehand must then be in END, that is, released.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        texture(activity).onSurfaceTextureDestroyed(SurfaceTexture(false))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    private fun newest() = TestMedia.videos().maxByOrNull { it.name }!!

    @Test
    fun editCutsTheRangeAndCropsToTheChosenRatio() {
        val cc = open<CcActivity>("videoPath", clip())
        prepared(cc)
        range(cc, R.id.video_seek_bar, 1000, 3000)
        // Position 1 of the crop list gives a square output, as the width-equals-height check
        // below requires.
        cc.findViewById<RecyclerView>(R.id.recycler_crop).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestMedia.idle()
        save(cc)
        val out = saved()
        // Keeping 1000 to 3000 ms of a 4 s clip leaves 2 s, within near's 0.3 s tolerance.
        near(2.0, out.seconds)
        assertEquals(out.width, out.height)
        assertTrue(out.width < 320)
    }

    @Test
    fun gifOfTheChosenRangeOpensInThePreview() {
        // The folder name contains a space, so the run must handle such paths.
        val gif = open<ToGifActivity>("videoPath", clip("my clips/in.mp4"))
        prepared(gif)
        range(gif, R.id.video_seek_bar, 1000, 3000)
        save(gif)
        // The GIF path arrives only in the preview intent, so the test waits for the screen to
        // finish and reads imagePath from it.
        TestMedia.idleUntil { gif.isFinishing }
        val preview = shadowOf(gif).nextStartedActivity
        assertEquals(PreviewPicActivity::class.java.name, preview.component!!.className)
        val out = TestMedia.probe(preview.getStringExtra("imagePath")!!)
        near(2.0, out.seconds)
        assertEquals(320, out.width)
    }

    @Test
    fun mirrorFlipsAndAnUndoneMirrorIsNotSaved() {
        val input = clip()
        val mirror = open<MirrorActivity>("videoPath", input)
        surfaceShown(mirror)
        // Saving with no click gives a flipped video, so the screen starts out mirrored.
        save(mirror)
        saved()
        assertTrue(psnr(input, newest(), "hflip") > 30)
        releasedOnLeave(mirror, "mediaPlayer")

        newest().delete()
        val undone = open<MirrorActivity>("videoPath", input)
        // One click undoes the starting mirror, leaving nothing to save.
        undone.findViewById<View>(R.id.btn_mirror).performClick()
        refused(undone, "未修改，无需保存！")
    }

    @Test
    fun threeImagesMakeThreeSecondsAndBackWaitsForIt() {
        val images = ArrayList((1..3).map {
            File(tmp.root, "$it.jpg").path.also { p -> TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", p) }
        })
        val toVideo = open<ToVideoActivity>("imagePaths", images)
        // Processing starts on open, so back is blocked with a toast while it runs.
        toVideo.onBackPressed()
        assertEquals("正在处理中，请稍后...", ShadowToast.getTextOfLatestToast())
        assertFalse(toVideo.isFinishing)
        TestMedia.idleUntil { !toVideo.findViewById<QMUIEmptyView>(R.id.empty_view).isLoading }
        // One second per image gives about 3 s, and the temp folder must be empty afterwards.
        near(3.0, TestMedia.probe(newest().path).seconds)
        assertFalse(File(App.getContext().tempDir).list()!!.any())
    }

    @Test
    fun reverseNeedsABoxAndReversesTheVideo() {
        val input = clip()
        val reverse = open<InvertedActivity>("videoPath", input)
        // With both boxes cleared there is nothing to reverse.
        reverse.findViewById<CheckBox>(R.id.cb_inverted_video).isChecked = false
        reverse.findViewById<CheckBox>(R.id.cb_inverted_audio).isChecked = false
        refused(reverse, "至少有一个视频或音频倒放！")
        reverse.findViewById<CheckBox>(R.id.cb_inverted_video).isChecked = true
        save(reverse)
        near(4.0, saved().seconds)
        // The output must match the input played backwards, as ffmpeg's reverse filter produces
        // it.
        assertTrue(psnr(input, newest(), "reverse") > 30)
    }

    @Test
    fun cutKeepsTheChosenRange() {
        // The input's name has no extension and its folder name has a dot, so getExtension falls
        // back to .mp4.
        val cut = open<CutActivity>("videoPath", clip("v1.2/clip"))
        prepared(cut)
        // the user drags the end thumb to the middle
        val bar = cut.findViewById<VideoSliceSeekBar>(R.id.video_seek_bar)
        // The touch at the right end takes the right thumb, which then follows the move. With a
        // 4000 ms maximum, x = width/2 gives (width/2 − r)/(width − 2r) × 4000 = 2000 for any
        // radius r, so 2 s remain.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.width - 1f, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.width / 2f, 5f, 0))
        save(cut)
        near(2.0, saved().seconds)
    }

    @Test
    fun speedTwiceHalvesTheLengthAndTheMiddleIsNoChange() {
        val input = clip()
        // Saving with the slider untouched is refused as unchanged.
        refused(open<SlowFastActivity>("videoPath", input), "未修改，无需保存！")
        val speed = open<SlowFastActivity>("videoPath", input)
        // Per the test name, 66.67 on this slider is twice the speed, halving 4 s to 2 s while
        // keeping the audio.
        speed.findViewById<RangeSeekBar>(R.id.range_seek_bar).setProgress(66.67f)
        save(speed)
        val out = saved()
        near(2.0, out.seconds)
        assertTrue(out.audio)
    }

    @Test
    fun muteDropsTheSoundOnlyWhenToggled() {
        val input = clip()
        // Saving before the mute button is pressed is refused.
        refused(open<MuteActivity>("videoPath", input), "未修改，无需保存！")
        val mute = open<MuteActivity>("videoPath", input)
        mute.findViewById<View>(R.id.ib_mute).performClick()
        save(mute)
        val out = saved()
        // After one toggle the output has no audio stream but keeps its full 4 s.
        assertFalse(out.audio)
        near(4.0, out.seconds)
    }

    @Test
    fun joinTrimsBothAndKeepsTheTallerSize() {
        // A landscape 320×240 clip and a portrait 240×320 clip.
        val join = open<JoinerActivity>("videoPaths", arrayListOf(clip("a.mp4"), clip("b.mp4", 240, 320)))
        prepared(join, R.id.video_view1)
        prepared(join, R.id.video_view2)
        range(join, R.id.video_seek_bar1, 1000, 3000)
        // 2 s from the first clip plus 3 s from the second give 5 s, and the output takes the
        // taller portrait size.
        range(join, R.id.video_seek_bar2, 0, 3000)
        save(join)
        val out = saved()
        near(5.0, out.seconds)
        assertEquals(240 to 320, out.width to out.height)
    }

    @Test
    fun rotateTurnsAQuarterAndUnturnedIsNotSaved() {
        val input = clip()
        // An unrotated video gets its own refusal text.
        refused(open<RotateActivity>("videoPath", input), "未操作，无需保存！")
        val rotate = open<RotateActivity>("videoPath", input)
        surfaceShown(rotate)
        rotate.findViewById<View>(R.id.ib_rotate).performClick()
        save(rotate)
        val out = saved()
        assertEquals(240 to 320, out.width to out.height)
        // transpose=2 turns a quarter counter-clockwise, so the 320×240 input becomes 240×320 and
        // must match the output.
        assertTrue(psnr(input, newest(), "transpose=2") > 30)
        // This screen keeps its player in a field named player; the mirror screen uses
        // mediaPlayer.
        releasedOnLeave(rotate, "player")
    }

    @Test
    fun missingOrUnreadableInputIsReported() {
        // A null path reads as no path, so the screen rejects it on open with the path toast.
        open<MuteActivity>("videoPath", null)
        assertEquals("视频路径错误", ShadowToast.getTextOfLatestToast())
        // One video is too few for the joiner.
        open<JoinerActivity>("videoPaths", arrayListOf(clip()))
        assertEquals("请选择两个视频", ShadowToast.getTextOfLatestToast())

        val bad = File(tmp.root, "bad.mp4").apply { writeText("not a video") }.path
        // The fake file is registered as playable so the screen accepts it, leaving ffmpeg to fail
        // on it.
        TestMedia.playable(bad, 4000, 320, 240)
        val cut = open<CutActivity>("videoPath", bad)
        save(cut)
        TestMedia.idleUntil { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(cut.isFinishing)
        // a video whose size can't be read
        ShadowToast.reset()
        // The second path names no file and has no registered size.
        val join = open<JoinerActivity>("videoPaths", arrayListOf(clip(), File(tmp.root, "nosize.mp4").path))
        save(join)
        TestMedia.idleUntil { ShadowToast.getTextOfLatestToast() == failed }
        assertFalse(join.isFinishing)
    }
}
