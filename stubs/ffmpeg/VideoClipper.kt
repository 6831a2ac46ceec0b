// Stand-in for the FFmpeg editor library's clip (not served by any registry): what FFmpegExecutor.exec does to one video.
package ffmpeg

class VideoClipper(val path: String) {
    internal var start = 0
    internal var length = 0
    internal val filters = ArrayList<String>()

    fun trim(startSec: Int, lengthSec: Int) {
        start = startSec
        length = lengthSec
    }

    // x264 needs even sizes
    fun crop(width: Float, height: Float, x: Float, y: Float) {
        filters += "crop=${width.toInt() / 2 * 2}:${height.toInt() / 2 * 2}:${x.toInt()}:${y.toInt()}"
    }

    // degree is counter-clockwise; mirror flips horizontally
    fun rotation(degree: Int, mirror: Boolean) {
        when ((degree % 360 + 360) % 360) {
            90 -> filters += "transpose=2"
            180 -> filters += "hflip,vflip"
            270 -> filters += "transpose=1"
        }
        if (mirror) filters += "hflip"
    }
}
