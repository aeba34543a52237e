/*
 * Lets a D-pad remote browse the web through one WebView kept for the composable's lifetime.
 * Callbacks on the WebViewClient copy the current URL, the history flags and whether an http(s)
 * page is showing into Compose state. That state picks between a centred address form and a
 * toolbar laid over the page. Key presses on the page box move a drawn cursor, scroll the WebView
 * at the edges, or become a synthetic touch at the cursor through dispatchTap. Typed addresses go
 * through go, which sends .apk links to the download callback and loads everything else in the
 * WebView.
 */
package app.lanrivia.companion.ui.screens

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.lanrivia.companion.ui.theme.tvFocusRing
import kotlin.math.roundToInt

/**
 * Remote-controlled web browser.
 *
 * Two modes:
 *  - No page loaded: the screen shows an address field and a Go button. Go loads the URL,
 *    or hands a direct .apk link to the download callback.
 *  - Page loaded: a toolbar (Back / Forward / Reload / URL) overlays the page.
 *    A software cursor steps with the arrow keys and a centre press dispatches a
 *    synthetic tap at the cursor.
 */
private const val START_PAGE_HTML =
    "<!DOCTYPE html><html><body style=\"margin:0;height:100vh;background:#0F1116\"></body></html>"

/**
 * Cursor distance in px for a single press with no key repeat; held keys scale it up.
 */
private const val CURSOR_BASE_STEP = 36f
/**
 * Extra fraction of the base step added per auto-repeat, so a step is 36 × (1 + repeats × 0.6): 36
 * px on the first press, 144 px after five repeats.
 */
private const val CURSOR_ACCEL_PER_REPEAT = 0.6f
/**
 * Caps the repeat count used for acceleration, so the largest step is 36 × (1 + 20 × 0.6) = 468
 * px.
 */
private const val CURSOR_MAX_ACCEL_REPEATS = 20

/** How many px to scroll the page per edge arrow press. */
private const val PAGE_SCROLL_STEP = 140

/**
 * Owns the WebView and all browser state. onBack runs only when the WebView has no history left.
 * onDownload receives a URL and a file name, both for typed .apk links and for downloads a page
 * starts.
 */
@Composable
fun BrowserScreen(
    onBack: () -> Unit,
    onDownload: (url: String, fileName: String) -> Unit,
) {
    val context = LocalContext.current
    // Shared by both address fields; typing updates it, and the WebView overwrites it whenever an
    // http(s) page starts or finishes loading.
    var address by remember { mutableStateOf("") }
    var canGoBack by remember { mutableStateOf(false) }
    var canGoForward by remember { mutableStateOf(false) }
    /** Whether a real web page is loaded (vs. the start page / empty). */
    var hasPage by remember { mutableStateOf(false) }
    /** Software cursor position (view-local px). */
    var cursorX by remember { mutableFloatStateOf(0f) }
    var cursorY by remember { mutableFloatStateOf(0f) }
    // Size of the page box in px, used as the bounds the cursor is clamped to before edge presses
    // turn into scrolling.
    var viewW by remember { mutableIntStateOf(0) }
    var viewH by remember { mutableIntStateOf(0) }
    // Set once, at the first non-zero size, so later resizes leave the cursor where it is.
    var cursorPlaced by remember { mutableStateOf(false) }

    val addressFocus = remember { FocusRequester() }
    val pageFocus = remember { FocusRequester() }

    // Created once and handed to AndroidView as-is, so navigation history survives recomposition;
    // it is destroyed only in the DisposableEffect below.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            setBackgroundColor(0xFF0F1116.toInt())
            // Kept out of focus so D-pad keys reach the Compose box's onPreviewKeyEvent instead of
            // the WebView; the page is driven only through dispatchTap and scrollBy.
            isFocusable = false
            isFocusableInTouchMode = false
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest,
                ): Boolean {
                    // Returning true cancels the navigation, so only http and https links load
                    // inside the WebView and other schemes go nowhere.
                    val url = request.url.toString()
                    return !url.startsWith("http://") && !url.startsWith("https://")
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // Updates the address bar as soon as a load begins, so redirects and followed
                    // links show before the page finishes.
                    if (url != null && url.startsWith("http")) address = url
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // The start page comes from a string rather than an http URL, so finishing it
                    // sets hasPage false and brings the address form back; any http(s) page sets
                    // it true.
                    val isPage = url != null && url.startsWith("http")
                    if (isPage) address = url!!
                    hasPage = isPage
                    // History flags are read once a load has finished; they only enable or disable
                    // the toolbar buttons.
                    canGoBack = view.canGoBack()
                    canGoForward = view.canGoForward()
                }
            }
            // The file name is guessed from the URL, Content-Disposition and MIME type the WebView
            // supplies; the download itself is left to the caller.
            setDownloadListener { url, _, contentDisposition, mimeType, _ ->
                onDownload(url, URLUtil.guessFileName(url, contentDisposition, mimeType))
            }
        }
    }

    // Fills the WebView with a blank page in the screen's background colour before any real
    // address is loaded.
    LaunchedEffect(Unit) { webView.loadDataWithBaseURL(null, START_PAGE_HTML, "text/html", "utf-8", null) }
    // Re-runs when a page appears or goes away and once the cursor is placed. With no page, focus
    // goes to the address field; with one, it goes to the page box so arrow keys move the cursor.
    // runCatching absorbs the error requestFocus raises if the requester is not yet attached to a
    // node.
    LaunchedEffect(hasPage, cursorPlaced) {
        when {
            !hasPage -> runCatching { addressFocus.requestFocus() }
            cursorPlaced -> runCatching { pageFocus.requestFocus() }
        }
    }

    // Frees the WebView when the screen leaves composition; nothing may call it after this.
    DisposableEffect(Unit) {
        onDispose { webView.destroy() }
    }

    // System Back walks page history first and leaves the screen only when there is nothing to go
    // back to.
    BackHandler { if (webView.canGoBack()) webView.goBack() else onBack() }

    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color(0xFF111111),
        unfocusedTextColor = Color(0xFF111111),
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color.White,
        cursorColor = Color(0xFF111111),
        focusedBorderColor = Color.White,
        unfocusedBorderColor = Color(0xFFC2C6CC),
        focusedPlaceholderColor = Color(0xFF6B7280),
        unfocusedPlaceholderColor = Color(0xFF6B7280),
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // ── The web page ─────────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { s ->
                    viewW = s.width
                    viewH = s.height
                    // Place the remote cursor once we know the screen size.
                    if (!cursorPlaced && viewW > 0 && viewH > 0) {
                        // Starts the cursor in the centre, e.g. at 960 × 540 on a 1920 × 1080 box.
                        cursorX = viewW / 2f
                        cursorY = viewH / 2f
                        cursorPlaced = true
                    }
                }
                .focusRequester(pageFocus)
                .focusable(enabled = hasPage)
                .onPreviewKeyEvent { event ->
                    if (!hasPage || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // repeatCount grows while a key is held, which is what makes held arrows
                    // accelerate.
                    val repeats = event.nativeKeyEvent.repeatCount.coerceAtMost(CURSOR_MAX_ACCEL_REPEATS)
                    val step = CURSOR_BASE_STEP * (1f + repeats * CURSOR_ACCEL_PER_REPEAT)
                    when (event.key) {
                        // Sopra al bordo? Scrolla la tela; oltre il top, risali all'URL bar.
                        Key.DirectionUp -> if (cursorY <= 0f) {
                            // Once the cursor sits on the top edge, further presses scroll the
                            // page up 140 px each; only when the page is already at scrollY 0 does
                            // focus move to the address field, the toolbar one in page mode.
                            if (webView.scrollY <= 0) addressFocus.requestFocus()
                            else webView.scrollBy(0, -PAGE_SCROLL_STEP)
                        } else cursorY = (cursorY - step).coerceAtLeast(0f)
                        // In fondo alla vista: scorre la pagina verso il basso.
                        Key.DirectionDown -> if (cursorY >= viewH) webView.scrollBy(0, PAGE_SCROLL_STEP)
                            else cursorY = (cursorY + step).coerceAtMost(viewH.toFloat())
                        // Sinistra oltre il bordo: scrolla orizzontale (overview mode).
                        Key.DirectionLeft -> if (cursorX <= 0f) webView.scrollBy(-PAGE_SCROLL_STEP, 0)
                            else cursorX = (cursorX - step).coerceAtLeast(0f)
                        // The edge tests use >= because the cursor is clamped to exactly the box
                        // size. For example, at x 1900 on a 1920-wide box, one 36 px press clamps
                        // the cursor to 1920, and the next press scrolls the page 140 px right.
                        Key.DirectionRight -> if (cursorX >= viewW) webView.scrollBy(PAGE_SCROLL_STEP, 0)
                            else cursorX = (cursorX + step).coerceAtMost(viewW.toFloat())
                        // Tap the page at the cursor.
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                            dispatchTap(webView, cursorX, cursorY)
                        // Menu → reopen the URL/navigation bar.
                        Key.Menu -> addressFocus.requestFocus()
                        else -> return@onPreviewKeyEvent false
                    }
                    // Handled keys are consumed so they don't also move Compose focus off the page
                    // box; unlisted keys return false and pass on.
                    true
                },
        ) {
            // The factory returns the remembered instance, not a new view, so the same WebView is
            // reattached on every composition.
            AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
            // Software cursor drawn over the page at the current cursor position.
            if (hasPage && cursorPlaced) {
                CursorPointer(
                    modifier = Modifier.offset {
                        // The offset puts the pointer's top-left corner, which is the arrow's tip,
                        // on the cursor point. The page box and the WebView share one size, so
                        // these are the same view-local px dispatchTap uses.
                        IntOffset(cursorX.roundToInt(), cursorY.roundToInt())
                    },
                )
            }
        }

        // Page mode: the toolbar overlays the top of the page instead of shrinking the WebView, so
        // it covers that strip of the page.
        if (hasPage) {
            // ── Compact overlay toolbar (Back/Forward + Reload + URL) ────────
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(Color(0xF20F1116))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The click re-checks history on the WebView itself; enabled follows the flag
                // copied in onPageFinished.
                IconButton(
                    onClick = { if (webView.canGoBack()) webView.goBack() },
                    enabled = canGoBack,
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(24.dp)),
                ) { Icon(Icons.Rounded.ArrowBack, contentDescription = "Indietro") }
                IconButton(
                    onClick = { if (webView.canGoForward()) webView.goForward() },
                    enabled = canGoForward,
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(24.dp)),
                ) { Icon(Icons.Rounded.ArrowForward, contentDescription = "Avanti") }
                IconButton(
                    onClick = { webView.reload() },
                    modifier = Modifier.tvFocusRing(RoundedCornerShape(24.dp)),
                ) { Icon(Icons.Rounded.Refresh, contentDescription = "Ricarica") }
                Spacer(Modifier.width(8.dp))
                // Edits write straight into address. The keyboard Go action runs go with hasPage
                // true here, so focus returns to the page right after the load starts.
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { go(onDownload, webView, hasPage, pageFocus, address) }),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(addressFocus)
                        .tvFocusRing(RoundedCornerShape(12.dp)),
                    colors = colors,
                )
            }
        } else {
            // ── Large TV-friendly URL entry (start page) ─────────────────────
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Sideload Browser", color = Color.White, style = MaterialTheme.typography.headlineMedium)
                Text(
                    "Type a web address or a direct .apk link, then press Go.",
                    color = Color(0xCCFFFFFF),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Caps the form at 760 dp on wide screens and lets it fill the width on narrower
                // ones.
                Column(modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { go(onDownload, webView, hasPage, pageFocus, address) }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(addressFocus)
                            .tvFocusRing(RoundedCornerShape(12.dp)),
                        colors = colors,
                    )
                    // Runs the same go call as the keyboard Go action.
                    Button(
                        onClick = { go(onDownload, webView, hasPage, pageFocus, address) },
                        modifier = Modifier.fillMaxWidth().tvFocusRing(),
                    ) { Text("Vai alla pagina web") }
                }
            }
        }
    }
}

/**
 * Turns typed input into a URL, then either hands a .apk link to onDownload or loads it; hasPage
 * only decides whether focus goes back to the page straight away.
 */
private fun go(
    onDownload: (String, String) -> Unit,
    webView: WebView,
    hasPage: Boolean,
    pageFocus: FocusRequester,
    input: String,
) {
    val trimmed = input.trim()
    // Blank or whitespace-only input does nothing.
    if (trimmed.isEmpty()) return
    val url = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
    if (URLUtil.isNetworkUrl(url) && url.substringBefore('?').endsWith(".apk", true)) {
        onDownload(url, URLUtil.guessFileName(url, null, null))
    } else {
        webView.loadUrl(url)
        // On the start page, the LaunchedEffect moves focus once hasPage turns true, so only page
        // mode requests it here.
        if (hasPage) runCatching { pageFocus.requestFocus() }
    }
}

/** Sends a synthetic down/up touch pair to the WebView at (x, y). */
private fun dispatchTap(webView: WebView, x: Float, y: Float) {
    // Both events share one downTime from the uptime clock, and the up event is stamped 1 ms after
    // the down, forming a single tap at (x, y).
    val now = SystemClock.uptimeMillis()
    val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(now, now + 1, MotionEvent.ACTION_UP, x, y, 0)
    try {
        webView.dispatchTouchEvent(down)
        webView.dispatchTouchEvent(up)
    } finally {
        // MotionEvents come from a pool, so both are recycled in finally even if dispatch throws.
        down.recycle()
        up.recycle()
    }
}

/** A simple mouse-pointer shape drawn at the cursor coordinates. */
@Composable
private fun CursorPointer(modifier: Modifier = Modifier) {
    // The 34 dp canvas is the pointer's full size; every point of the arrow is a fraction of it.
    Canvas(modifier = modifier.size(34.dp)) {
        // Classic arrow, tip at (0, 0).
        fun arrow(): Path = Path().apply {
            moveTo(0f, 0f)
            lineTo(0f, 0.75f * size.height)
            lineTo(0.28f * size.width, 0.55f * size.height)
            lineTo(0.50f * size.width, 0.95f * size.height)
            lineTo(0.66f * size.width, 0.88f * size.height)
            lineTo(0.44f * size.width, 0.50f * size.height)
            lineTo(0.75f * size.width, 0.50f * size.height)
            close()
        }
        // Soft shadow + fill + outline so it reads on any background.
        translate(2f, 3f) { drawPath(arrow(), color = Color(0x66000000)) }
        drawPath(arrow(), color = Color.White)
        drawPath(arrow(), color = Color(0xFF111111), style = Stroke(width = 2.5f))
    }
}
