package app.lanrivia.companion

import android.content.Context
import android.os.Build
import android.os.StatFs
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Local-device crash capture. The whole pipeline is best-effort: every step
 * swallows its own failures so it can never crash the crash handler.
 */
object CrashLog {
    private const val CRASH_FILE = "last_crash.txt"
    private const val NONFATAL_FILE = "nonfatal.txt"
    private const val STAGE_FILE = "last_stage.txt"
    private const val SESSION_FILE = "session_open.txt"
    /**
     * Compared against file length in bytes but used as a character count in take, so multibyte
     * text can exceed it.
     */
    private const val MAX_BYTES = 12_288

    fun install(context: Context) {
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            Thread.UncaughtExceptionHandler { thread, e ->
                runCatching {
                    val sw = StringWriter()
                    e.printStackTrace(PrintWriter(sw))
                    val stack = sw.toString()
                    // writeText replaces the file, so only the most recent fatal crash is kept.
                    File(context.filesDir, CRASH_FILE).writeText(
                        "thread=${thread.name}\n$stack".take(MAX_BYTES)
                    )
                }
                // The report is written first, then the previous handler still runs, so the
                // platform's normal crash handling and process exit go ahead.
                prevHandler?.uncaughtException(thread, e)
            }
        )
    }

    fun recordNonFatal(context: Context, tag: String, throwable: Throwable) {
        runCatching {
            val file = File(context.filesDir, NONFATAL_FILE)
            // Checked before appending, so the file can overshoot the cap by one entry (up to
            // 2,048 characters plus the tag).
            if (file.length() > MAX_BYTES) return // cap; drop further noise
            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            file.appendText("[$tag] ${sw.toString().take(2_048)}\n")
        }
    }

    /** Breadcrumb of the last meaningful stage. */
    fun stage(context: Context, stage: String) {
        runCatching {
            // Overwritten each call; only the latest stage survives, and upload never deletes it.
            File(context.filesDir, STAGE_FILE).writeText("$stage @${System.currentTimeMillis()}")
        }
    }

    fun openSession(context: Context) {
        runCatching { File(context.filesDir, SESSION_FILE).writeText("open") }
    }

    fun closeSession(context: Context) {
        runCatching { File(context.filesDir, SESSION_FILE).delete() }
    }

    /**
     * Upload any pending crash / non-fatal report, plus device info and
     * abnormal-exit detection (session marker survived = something ended the
     * process). The pending files are deleted only on a 2xx, 400 or 413
     * response — never on network failure — so a crash is not lost behind a
     * flaky connection. The new session marker is opened once the old one
     * is read. Callers run this off the main thread.
     */
    fun uploadPending(context: Context, baseUrl: String) {
        val crash = readAndKeep(context, CRASH_FILE)
        val nonFatal = readAndKeep(context, NONFATAL_FILE)
        val sessionLeftOpen = File(context.filesDir, SESSION_FILE).exists()
        // Opened before the network wait, so leaving the app meanwhile still closes it.
        openSession(context)
        // Nothing pending means no network request at all.
        if (crash == null && nonFatal == null && !sessionLeftOpen) return

        val body = buildString {
            append("versionCode=${BuildConfig.VERSION_CODE}\nversionName=${BuildConfig.VERSION_NAME}\n")
            append("sdkInt=").append(Build.VERSION.SDK_INT).append('\n')
            append("release=").append(Build.VERSION.RELEASE).append('\n')
            append("model=").append(Build.MODEL).append('\n')
            append("manufacturer=").append(Build.MANUFACTURER).append('\n')
            append("fingerprint=").append(Build.FINGERPRINT).append('\n')
            append("storage=").append(storageLine(context)).append('\n')
            append("heap=").append(heapLine()).append('\n')
            append("abnormalPreviousExit=").append(sessionLeftOpen).append('\n')
            append("lastStage=").append(readAndKeep(context, STAGE_FILE) ?: "(none)").append('\n')
            if (nonFatal != null) {
                append("-- non-fatal --\n").append(nonFatal).append('\n')
            }
            if (crash != null) {
                append("-- crash --\n").append(crash)
            }
        }
        val delivered = runCatching {
            val conn = (URL("$baseUrl/api/crash-report").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            }
            // take cuts from the end, so the crash section, appended last, is the first to be
            // truncated.
            conn.outputStream.use { it.write(body.take(MAX_BYTES).toByteArray()) }
            // Any exception while connecting, writing or reading the code yields null, which keeps
            // the files.
            val code = conn.responseCode
            conn.disconnect()
            code
        }.getOrNull()
        // A success, a rejected body (400) or an oversized one (413) clears
        // the captured trail; any other response or a network failure keeps
        // the files for the next launch.
        if (delivered != null && (delivered in 200..299 || delivered == 400 || delivered == 413)) {
            runCatching { File(context.filesDir, CRASH_FILE).delete() }
            runCatching { File(context.filesDir, NONFATAL_FILE).delete() }
        }
    }

    /**
     * Reads without deleting; deletion happens only after an accepted upload.
     */
    private fun readAndKeep(context: Context, name: String): String? = runCatching {
        val f = File(context.filesDir, name)
        // An empty or whitespace-only file counts as absent.
        if (!f.exists()) null else f.readText().takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun storageLine(context: Context): String = runCatching {
        // Bytes are blocks times block size, e.g. 1,000 free blocks of 4,096 bytes give
        // free=4096000.
        val stat = StatFs(context.filesDir.path)
        "free=${stat.availableBlocksLong * stat.blockSizeLong} " +
            "total=${stat.blockCountLong * stat.blockSizeLong}"
    }.getOrDefault("unavailable")

    private fun heapLine(): String = runCatching {
        val rt = Runtime.getRuntime()
        "max=${rt.maxMemory()} total=${rt.totalMemory()} free=${rt.freeMemory()}"
    }.getOrDefault("unavailable")
}
