package app.lanrivia.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.lanrivia.companion.ui.ApkDashApp
import app.lanrivia.companion.ui.theme.ApkDashTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame already draws behind the system
        // bars.
        enableEdgeToEdge()
        setContent {
            ApkDashTheme {
                ApkDashApp()
            }
        }
    }

    /** App out of the foreground: the session ended normally, so the marker
     * must not flag an abnormal exit on the next launch. A process killed
     * while still foreground never reaches here — which is exactly the
     * abnormal case the marker exists to catch. */
    override fun onStop() {
        super.onStop()
        // openSession runs only at process start, so the marker stays cleared for the rest of this
        // process.
        CrashLog.closeSession(this)
    }
}
