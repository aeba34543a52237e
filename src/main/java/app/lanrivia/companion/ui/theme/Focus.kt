/*
 * Provides Compose modifiers that show D-pad focus by scaling the focused node and drawing a
 * contrasting outline over it. Both tvFocusable and tvFocusRing keep a remembered focus flag, set
 * from onFocusChanged, that drives an animated scale and focusRingOverlay. tvFocusable also makes
 * the node focusable or clickable, can attach a caller's FocusRequester, and scrolls the node into
 * view when it gains focus. The ring color comes from the theme's surface luminance.
 */
package app.lanrivia.companion.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Ring color that contrasts with both light and dark surfaces.
 */
@Composable
fun focusRingColor(): Color =
    if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) Color(0xFF111111) else Color.White

/**
 * Draws a ring of [width] inside the bounds, on top of the content, while [visible] is true.
 */
fun Modifier.focusRingOverlay(
    visible: Boolean,
    shape: Shape,
    color: Color,
    width: Dp
): Modifier = drawWithContent {
    // Content draws first so the ring sits on top of it.
    drawContent()
    if (!visible) return@drawWithContent
    val widthPx = width.toPx()
    // Skips non-positive widths and nodes whose smaller side is no larger than the stroke, since
    // insetting by half the width on each side would leave zero or negative size.
    if (widthPx <= 0f || size.minDimension <= widthPx) return@drawWithContent
    // A stroke is centered on its outline, so insetting by half keeps it inside the bounds: a 4px
    // ring insets 2px and its outer edge meets the node edge.
    inset(widthPx / 2f) {
        drawOutline(
            outline = shape.createOutline(size, layoutDirection, this),
            color = color,
            style = Stroke(width = widthPx)
        )
    }
}

/**
 * Makes a composable focusable with a visible ring (and optional scale) for D-pad navigation.
 *
 * When [bringIntoView] is set, the item is scrolled into view each time it gains focus.
 */
fun Modifier.tvFocusable(
    shape: Shape = RoundedCornerShape(12.dp),
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    scaleFocused: Float = 1.06f,
    ringWidth: Dp = 4.dp,
    bringIntoView: Boolean = true,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    onClick: (() -> Unit)? = null
): Modifier = composed {
    // This flag feeds both the scale target and the ring, and only the focus callback below sets
    // it.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (focused) scaleFocused else 1f,
        label = "tv-focus-scale"
    )
    // It is read during composition, so the color follows theme changes on recomposition.
    val ringColor = focusRingColor()
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Keyed on everything it captures, so the same lambda is reused across recompositions until
    // one of them changes.
    val onFocusStable = remember(onFocusChanged, bringIntoView, scope, requester) {
        { state: FocusState ->
            focused = state.isFocused
            onFocusChanged?.invoke(state.isFocused)
            if (state.isFocused && bringIntoView) {
                // bringIntoView suspends, so it runs in the composition-scoped coroutine, which is
                // cancelled when this node leaves composition.
                scope.launch { requester.bringIntoView() }
            }
        }
    }
    // A scale of exactly 1 adds no scale layer; onFocusChanged comes before focusable or clickable
    // so it observes that node's focus.
    then(if (scaleFocused == 1f) Modifier else Modifier.scale(scale))
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .then(if (bringIntoView) Modifier.bringIntoViewRequester(requester) else Modifier)
        .onFocusChanged(onFocusStable)
        .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier.focusable(enabled = enabled))
        .focusRingOverlay(focused, shape, ringColor, ringWidth)
}

/**
 * Focus ring and scale without `focusable()`/`clickable`, for nodes that already handle focus
 * and clicks themselves.
 */
fun Modifier.tvFocusRing(
    shape: Shape = RoundedCornerShape(20.dp),
    focusedScale: Float = 1.06f,
    ringWidth: Dp = 4.dp
): Modifier = composed {
    // No focus target is added here, so the flag only changes when the node or its content already
    // supplies one.
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (focused) focusedScale else 1f,
        label = "tv-focus-ring-scale"
    )
    val ringColor = focusRingColor()
    // No remember keys are needed because the lambda only writes the local flag.
    val onFocus = remember { { state: FocusState -> focused = state.isFocused } }
    then(if (focusedScale == 1f) Modifier else Modifier.scale(scale))
        .onFocusChanged(onFocus)
        .focusRingOverlay(focused, shape, ringColor, ringWidth)
}
