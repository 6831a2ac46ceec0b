// Stand-in for the FFmpeg editor library (not served by any registry): runs Debian's ffmpeg/ffprobe.
package ffmpeg

import kotlin.math.min

object FFmpegExecutor {
    class OutputFile(val path: String) {
        internal var w = 0
        internal var h = 0

        fun setWidth(w: Int) {
            this.w = w
        }

        fun setHeight(h: Int) {
            this.h = h
        }
    }

    enum class PTS { ALL }

    private val ENCODE = listOf("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac")
    private val TIME = Regex("time=(\\d+):(\\d+):([\\d.]+)")

    fun exec(clipper: VideoClipper, output: OutputFile, callback: FFmpegCallback) = launch(callback) {
        val args = ArrayList<String>()
        if (clipper.length > 0) args += listOf("-ss", "${clipper.start}", "-t", "${clipper.length}")
        args += listOf("-i", clipper.path)
        val vf = ArrayList(clipper.filters)
        if (output.w > 0 && output.h > 0) vf += "scale=${output.w}:${output.h}"
        if (vf.isNotEmpty()) args += listOf("-vf", vf.joinToString(","))
        args + ENCODE + output.path to
                if (clipper.length > 0) clipper.length * 1000L else getDuration(clipper.path)
    }

    fun merge(clippers: List<VideoClipper>, output: OutputFile, callback: FFmpegCallback) = launch(callback) {
        val size = "${output.w}:${output.h}"
        val audio = clippers.all { hasAudio(it.path) }
        val args = ArrayList<String>()
        val graph = StringBuilder()
        val inputs = StringBuilder()
        // one frame rate, or concat's output rate is unknown and ffmpeg duplicates frames without end
        clippers.forEachIndexed { i, c ->
            args += listOf("-i", c.path)
            graph.append("[$i:v]scale=$size:force_original_aspect_ratio=decrease,pad=$size:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30[v$i];")
            inputs.append(if (audio) "[v$i][$i:a]" else "[v$i]")
        }
        graph.append("${inputs}concat=n=${clippers.size}:v=1:a=${if (audio) 1 else 0}[v]" + if (audio) "[a]" else "")
        args += listOf("-filter_complex", graph.toString(), "-map", "[v]")
        if (audio) args += listOf("-map", "[a]")
        args + ENCODE + output.path to clippers.sumOf { getDuration(it.path) }
    }

    fun execCmd(cmd: Array<String>, durationMs: Long, callback: FFmpegCallback) =
        launch(callback) { cmd.toList() to durationMs }

    fun changeSpeed(input: String, output: String, speed: Float, pts: PTS, callback: FFmpegCallback) = launch(callback) {
        val args = arrayListOf("-i", input, "-vf", "setpts=PTS/$speed")
        if (hasAudio(input)) {
            // atempo takes 0.5..100, so slower speeds chain factors of 0.5
            val tempo = ArrayList<String>()
            var s = speed
            while (s < 0.5f) {
                tempo += "atempo=0.5"
                s *= 2
            }
            args += listOf("-af", (tempo + "atempo=$s").joinToString(","))
        }
        args + ENCODE + output to (getDuration(input) / speed).toLong()
    }

    fun getDuration(path: String): Long =
        probe("-show_entries", "format=duration", path).toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 0L

    private fun hasAudio(path: String) = probe("-select_streams", "a", "-show_entries", "stream=index", path).isNotEmpty()

    private fun probe(vararg args: String): String = try {
        val p = ProcessBuilder(listOf("ffprobe", "-v", "quiet", "-of", "csv=p=0") + args).redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readText().trim().also { p.waitFor() }
    } catch (e: Exception) {
        ""
    }

    // Runs `ffmpeg -y <args>` on a new thread; progress from the "time=" lines when the duration is known.
    private fun launch(callback: FFmpegCallback, command: () -> Pair<List<String>, Long>) = Thread {
        val ok = try {
            val (args, duration) = command()
            val p = ProcessBuilder(listOf("ffmpeg", "-y", "-nostdin") + args).redirectErrorStream(true).start()
            p.inputStream.bufferedReader().forEachLine { line ->
                val t = TIME.find(line)?.groupValues
                if (t != null && duration > 0) {
                    val ms = (t[1].toLong() * 3600 + t[2].toLong() * 60 + t[3].toDouble()) * 1000
                    callback.onProgress(min(1f, (ms / duration).toFloat()))
                }
            }
            p.waitFor() == 0
        } catch (e: Exception) {
            false
        }
        if (ok) callback.onSuccess() else callback.onFailure()
    }.start()
}
