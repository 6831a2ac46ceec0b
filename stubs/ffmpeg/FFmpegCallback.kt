// Stand-in for the FFmpeg editor library's callback (not served by any registry); called from the worker thread.
package ffmpeg

interface FFmpegCallback {
    fun onSuccess()
    fun onFailure()
    fun onProgress(progress: Float)
}
