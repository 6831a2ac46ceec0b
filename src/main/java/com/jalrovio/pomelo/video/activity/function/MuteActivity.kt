package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import ffmpeg.FFmpegExecutor
import kotlinx.android.synthetic.main.activity_fun_mute.*
import org.jetbrains.anko.startActivity

class MuteActivity : BaseFunctionActivity() {

    private var player: MediaPlayer? = null
    private var savedPosition: Int = 0

    companion object {
        fun start(context: Context, path: String, title: String) {
            context.startActivity<MuteActivity>(
                    "videoPath" to path,
                    "title" to title
            )
        }
    }

    override fun getLayoutId() = R.layout.activity_fun_mute

    private fun initPlayerAndMuteButton() {
        // Playback resumes from savedPosition only once the video is prepared. The player is kept
        // so the mute button can change its volume, and until then the button only toggles its
        // icon. A player prepared again, after the app returns, is muted if the button is.
        video_view.setOnPreparedListener { player ->
            if (!video_view.isPlaying) {
                video_view.seekTo(savedPosition)
                video_view.start();
            }
            this.player = player
            if (ib_mute.isSelected) player.setVolume(0.0f, 0.0f)
        }
        playVideo(video_view, videoPath)
        // 静音
        ib_mute.setOnClickListener {
            ib_mute.isSelected = !ib_mute.isSelected
            if (ib_mute.isSelected) {
                ib_mute.setImageResource(R.mipmap.ic_mute_c)
                // 设置静音
                player?.setVolume(0.0f, 0.0f)
            } else {
                ib_mute.setImageResource(R.mipmap.ic_mute)
                // 还原音量
                // The player's volume scales the stream volume, so full volume is 1 on both
                // channels.
                player?.setVolume(1F, 1F)
            }
        }
    }

    override fun initViews() {
        initTopBar(topbar)
        if (checkVideoPath()) {
            initPlayerAndMuteButton()
        }
    }

    override fun saveVideo() {
        // The mute toggle is the only edit, so an unselected button means there is nothing to
        // write.
        if (!ib_mute.isSelected) {
            Toast.makeText(this, "未修改，无需保存！", Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        val outputDir = App.getContext().videoDir
        val outputFileName = FileNameUtils.getTimeStamp()
        val extension = FileNameUtils.getExtension(videoPath)
        val dest = "$outputDir/video_$outputFileName$extension"
        // "-vcodec copy -an" copies the video stream unchanged and drops audio, so muting needs no
        // re-encode.
        FFmpegExecutor.execCmd(
            arrayOf("-i", videoPath, "-vcodec", "copy", "-an", dest),
            FFmpegExecutor.getDuration(videoPath),
            createVideoListener(dest)
        )
    }

    override fun onPause() {
        if (video_view.isPlaying) {
            // The position is stored only while playing, and onResume seeks back to it.
            savedPosition = video_view.currentPosition
            video_view.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!video_view.isPlaying) {
            video_view.seekTo(savedPosition)
            video_view.start()
        }
    }

}
