package app.lanrivia.companion.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.lanrivia.companion.ui.theme.tvFocusRing

/**
 * Full-screen page shown before the store. Renders either a video (when [mode] is "video" and a
 * [videoUrl] is set) or the given HTML fragment, with a single button that continues to the store.
 */
@Composable
fun CustomHomeScreen(
    title: String,
    html: String,
    mode: String,
    videoUrl: String?,
    onEnter: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    val enterFocus = remember { FocusRequester() }
    // runCatching keeps a focus request that fails, for example before the button is attached,
    // from crashing the screen; the only cost is no initial focus.
    LaunchedEffect(Unit) { runCatching { enterFocus.requestFocus() } }

    // The mode match is exact and case-sensitive; a blank or missing URL falls back to the HTML
    // page even in video mode.
    val isVideo = mode == "video" && !videoUrl.isNullOrBlank()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 56.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (title.isNotBlank()) {
            Text(
                title,
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
            )
        }

        // Content area takes all remaining space, so the Enter button sits at a fixed bottom.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (isVideo) {
                // isVideo is only true when videoUrl is non-blank, so it cannot be null here.
                VideoSplash(videoUrl!!, onEnter)
            } else {
                HtmlContent(html)
            }
        }

        // Always present; relabelled when a video is shown.
        Button(
            onClick = onEnter,
            modifier = Modifier
                .focusRequester(enterFocus)
                .tvFocusRing()
                .padding(top = 20.dp),
        ) {
            Text(if (isVideo) "Skip to store" else "Enter Store")
        }
    }
}

/**
 * Renders the raw HTML fragment in a WebView with a transparent background. The fragment is wrapped in a
 * minimal full document with a viewport meta and body styling. JavaScript and DOM storage are off and the
 * view is not focusable.
 */
@Composable
private fun HtmlContent(html: String) {
    val wrapped = remember(html) { wrapHtml(html) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                settings.javaScriptEnabled = false
                settings.domStorageEnabled = false
                // The WebView and the PlayerView both refuse focus, so D-pad focus stays on the
                // Enter button.
                isFocusable = false
                isFocusableInTouchMode = false
                webViewClient = object : WebViewClient() {
                    // Never navigate anywhere — keep this a static display surface.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = true
                }
                // With a null base URL, relative links and image paths in the fragment have
                // nothing to resolve against.
                loadDataWithBaseURL(null, wrapped, "text/html", "utf-8", null)
            }
        },
        update = { view ->
            view.loadDataWithBaseURL(null, wrapped, "text/html", "utf-8", null)
        },
    )
}

/**
 * Plays the video full-bleed once, autoplaying with audio on. Transport controls are hidden. A playback
 * error continues to the store.
 */
@Composable
private fun VideoSplash(videoUrl: String, onEnter: () -> Unit) {
    val context = LocalContext.current
    // Keyed on videoUrl: recompositions reuse the same player, and only a new URL builds a fresh
    // one.
    val player = remember(videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUrl))
            repeatMode = Player.REPEAT_MODE_OFF
            volume = 1f
            // Setting playWhenReady before prepare() means playback starts as soon as enough is
            // buffered.
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on the player, so the old player is released whenever videoUrl changes and a new one
    // is built, and also when the splash leaves composition.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Any playback error moves straight on, so a bad URL or an unsupported format
                // still reaches the store.
                onEnter() // never leave the viewer on a dead video
            }
        }
        player.addListener(listener)
        onDispose {
            player.release()
        }
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = false
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                isFocusable = false
                // This also blocks the player's internal child views from taking focus.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            }
        },
    )
}

/**
 * The fragment is inserted unescaped, so its markup renders exactly as given.
 */
private fun wrapHtml(fragment: String): String = """
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
  html, body { background: transparent; margin: 0; padding: 0; }
  body {
    color: #ffffff;
    font-family: -apple-system, Roboto, "Segoe UI", sans-serif;
    font-size: 26px;
    line-height: 1.5;
    text-shadow: 0 1px 4px rgba(0,0,0,0.8);
    max-width: 1100px;
    margin: 0 auto;
    padding: 8px 8px 24px;
    text-align: center;
    word-wrap: break-word;
    overflow-wrap: break-word;
  }
  h1 { font-size: 46px; margin: 0 0 16px; }
  h2 { font-size: 36px; margin: 0 0 14px; }
  h3 { font-size: 30px; margin: 0 0 12px; }
  p { margin: 0 0 16px; }
  a { color: #7dd3fc; }
  img { max-width: 100%; height: auto; }
  ul, ol { display: inline-block; text-align: left; }
</style>
</head>
<body>$fragment</body>
</html>
""".trimIndent()
