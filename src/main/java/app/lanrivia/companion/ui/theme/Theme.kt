package app.lanrivia.companion.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import app.lanrivia.companion.data.BrandingColors

/**
 * ApkDash base theme.
 *
 * On Android 12+ the scheme is dynamic (derived from the system colours);
 * below that the default dark scheme is used. In both cases the primary
 * accent, its on-colour and its container pair are pinned to one explicit
 * green set, so they do not change with the dynamic palette.
 */
/** Green accent pinned as the primary colour. */
private val AndroidGreen = Color(0xFF6CC51B)
private val OnAndroidGreen = Color(0xFF0D2600)
private val AndroidGreenContainer = Color(0xFF356B12)
private val OnAndroidGreenContainer = Color(0xFFCDEFA0)

@Composable
fun ApkDashTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Dynamic schemes need API 31 (S); older devices get the static dark scheme.
    val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        dynamicDarkColorScheme(LocalContext.current)
    } else {
        darkColorScheme()
    }.copy(
        primary = AndroidGreen,
        onPrimary = OnAndroidGreen,
        primaryContainer = AndroidGreenContainer,
        onPrimaryContainer = OnAndroidGreenContainer,
    )

    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}

private fun parseHexColor(hex: String?): Color? {
    // A blank value counts as unset.
    if (hex.isNullOrBlank()) return null
    return try {
        // parseColor throws IllegalArgumentException on an unrecognised string, so a bad tenant
        // value falls back to the default instead of failing composition.
        Color(android.graphics.Color.parseColor(hex))
    } catch (_: IllegalArgumentException) {
        null
    }
}

/**
 * Readable colour for content drawn ON a [fill]: dark ink on light fills,
 * light ink on dark fills.
 */
private fun contrastInk(fill: Color): Color =
    if (fill.luminance() > 0.18f) Color(0xFF15181E) else Color(0xFFF2F4F8)

/**
 * Wraps content in a Material 3 theme that respects the tenant's branding.
 * Falls back to [ApkDashTheme] when [colors] is null. A role that is missing
 * or fails to parse keeps the value of the default light or dark scheme.
 *
 * Tenant hexes are applied as-is, with on-colours picked by contrast:
 *  - `primary` → `primary` + `onPrimary`
 *  - `secondary` → `secondary` + `onSecondary`
 *  - `accent` → `tertiary` + `onTertiary`
 *  - `background` / `surface` / `onSurface`, with the onBackground tracking
 *    the tenant's onSurface hex.
 */
@Composable
fun ApkDashBrandedTheme(
    colors: BrandingColors?,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No branding: use the base theme.
    if (colors == null) {
        // Return so a second MaterialTheme is not composed.
        ApkDashTheme(darkTheme = darkTheme, content = content)
        return
    }

    // Static light or dark scheme, not the dynamic one, so roles the tenant leaves unset keep
    // fixed defaults rather than following the system palette.
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()

    // Kept nullable because it feeds both onBackground and onSurface, so text reads the same on
    // both.
    val onSurface = parseHexColor(colors.onSurface)
    // On-colours below are derived from the resolved value, so a fallback still gets matching ink.
    val primary = parseHexColor(colors.primary) ?: base.primary
    val secondary = parseHexColor(colors.secondary) ?: base.secondary
    val accent = parseHexColor(colors.accent) ?: base.tertiary

    val scheme = base.copy(
        primary = primary,
        onPrimary = contrastInk(primary),
        secondary = secondary,
        onSecondary = contrastInk(secondary),
        tertiary = accent,
        onTertiary = contrastInk(accent),
        background = parseHexColor(colors.background) ?: base.background,
        onBackground = onSurface ?: base.onBackground,
        surface = parseHexColor(colors.surface) ?: base.surface,
        onSurface = onSurface ?: base.onSurface,
    )

    MaterialTheme(
        colorScheme = scheme,
        content = content,
    )
}
