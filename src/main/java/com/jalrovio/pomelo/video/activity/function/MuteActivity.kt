package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.media.AudioManager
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
        // icon.
        video_view.setOnPreparedListener { player ->
            if (!video_view.isPlaying) {
                video_view.seekTo(savedPosition)
                video_view.start();
            }
            this.player = player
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
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Volume is restored from the music stream volume divided by 10, so a stream
                // volume of 7 gives 0.7 on both channels.
                player?.setVolume(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10F,
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 10F
                )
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
        val extension = videoPath.substring(videoPath.lastIndexOf("."))
        val dest = "$outputDir/video_$outputFileName$extension"
        // "-vcodec copy -an" copies the video stream unchanged and drops audio, so muting needs no
        // re-encode.
        FFmpegExecutor.execCmd(
            "-i $videoPath -vcodec copy -an $dest",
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
