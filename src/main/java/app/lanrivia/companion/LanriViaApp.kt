package app.lanrivia.companion

import android.app.Application

/**
 * Application entry — installs the crash reporter before any UI work so a
 * very early crash is captured, then uploads pending reports and opens the
 * session marker (which the reporter keys on to detect the NEXT abnormal
 * exit) off the main thread.
 */
class LanriViaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed synchronously, before the upload thread starts, so a crash inside that thread
        // is also written to the crash file.
        runCatching { CrashLog.install(this) }
        runCatching {
            // Daemon, so an unfinished upload never keeps the process alive.
            Thread(
                {
                    // The upload reads the previous run's marker and opens the
                    // new one before it waits on the network.
                    runCatching { CrashLog.uploadPending(this, System.getProperty("lanrivia.crashUrl") ?: "https://crash.example") }
                },
                "crash-upload"
            ).apply { isDaemon = true }.start()
        }
    }
}
