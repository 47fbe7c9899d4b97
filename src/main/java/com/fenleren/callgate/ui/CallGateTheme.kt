/*
 * Builds the app's Material theme and its own design tokens from AppearanceSettings. CallGateTheme
 * remembers a palette computed from the theme pack, the high-contrast flag and the motion flag. It
 * provides the palette's tokens through LocalCallGateDesign and its colour scheme through
 * MaterialTheme, so content can read both. callGatePalette layers per-pack overrides on
 * DefaultCallGateDesign, then high-contrast overrides, then the motion flag, and colorScheme maps
 * the finished tokens onto a dark Material scheme.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** The cyan accent of the firewall and settings cards. */
val GateCyan: Color = Color(0xFF5CE1E6)

/**
 * The app's theme: the palette of the chosen [ThemePack], adjusted for high contrast, with the
 * motion setting carried in the design tokens.
 */
@Composable
fun CallGateTheme(appearance: AppearanceSettings, content: @Composable () -> Unit) {
    // Keyed on exactly the three fields callGatePalette reads. Changing any other appearance field
    // reuses the cached palette, while changing one of these rebuilds it.
    val palette = remember(appearance.themePack, appearance.highContrast, appearance.motionEnabled) {
        callGatePalette(appearance.themePack, appearance.highContrast, appearance.motionEnabled)
    }
    // The design local wraps MaterialTheme, so content inside sees both the CallGate tokens and
    // the Material colours built from them.
    CompositionLocalProvider(LocalCallGateDesign provides palette.design) {
        MaterialTheme(colorScheme = palette.material, content = content)
    }
}

/**
 * Order matters. Pack overrides come first, then high contrast, which wins over the pack for
 * panel, panelHigh, mutedAccent and glassSurfaceAlpha, and motionEnabled is set last. Example:
 * LIQUID_GLASS with high contrast keeps its brandAccent, glows and liquidGlassEnabled, but panel
 * becomes black and glassSurfaceAlpha goes from 0.72f to 1f.
 */
internal fun callGatePalette(pack: ThemePack, highContrast: Boolean, motionEnabled: Boolean): CallGatePalette {
    val base = DefaultCallGateDesign
    val design = when (pack) {
        ThemePack.AURORA -> base
        ThemePack.SENTINEL -> base.copy(
            panel = Color(0xFF10151C), panelHigh = Color(0xFF1C2530), brandAccent = Color(0xFF7FB2FF),
            glowPrimary = Color(0xFF4C8DFF), glowSecondary = Color(0xFF2BD4A4),
        )
        ThemePack.PULSE -> base.copy(
            panel = Color(0xFF1A0E1F), panelHigh = Color(0xFF2B1733), brandAccent = Color(0xFFFF6FB1),
            glowPrimary = Color(0xFFFF4F9A), glowSecondary = Color(0xFFFFB347),
        )
        ThemePack.LIQUID_GLASS -> base.copy(
            panel = Color(0xFF0E1A2A), panelHigh = Color(0xFF1A2C44), brandAccent = Color(0xFFA8E6FF),
            glowPrimary = Color(0xFF8FD8FF), glowSecondary = Color(0xFFC7A8FF),
            liquidGlassEnabled = true, glassSurfaceAlpha = 0.72f,
        )
    }.let { tokens ->
        if (!highContrast) tokens else tokens.copy(
            panel = Color.Black, panelHigh = Color(0xFF1E1E1E), mutedAccent = Color(0xFFE0E0E0),
            glassSurfaceAlpha = 1f,
        )
    }.copy(motionEnabled = motionEnabled)
    // highContrast is passed again so the scheme can switch to pure black and white on its own,
    // not only through the tokens.
    return CallGatePalette(colorScheme(design, highContrast), design)
}

private fun colorScheme(design: CallGateDesignTokens, highContrast: Boolean): ColorScheme {
    // Outside high contrast the background is the panel darkened to 60% per channel, with alpha
    // reset to opaque. For SENTINEL's panel 0xFF10151C, red 16/255 becomes about 9.6/255.
    val background = if (highContrast) Color.Black else Color(design.panel.red * 0.6f, design.panel.green * 0.6f, design.panel.blue * 0.6f)
    val text = if (highContrast) Color.White else Color(0xFFE6F1F8)
    // Only the listed roles are set; darkColorScheme supplies its own dark defaults for every
    // other role.
    return darkColorScheme(
        primary = design.brandAccent,
        onPrimary = Color.Black,
        secondary = design.glowSecondary,
        onSecondary = Color.Black,
        tertiary = design.success,
        error = design.danger,
        background = background,
        onBackground = text,
        surface = design.panel,
        onSurface = text,
        surfaceVariant = design.panelHigh,
        onSurfaceVariant = if (highContrast) Color.White else design.mutedAccent,
        outline = design.mutedAccent,
    )
}

/** A centred line of muted text for an empty list. */
@Composable
fun EmptyState(text: String) {
    // onSurfaceVariant is white under high contrast and the pack's mutedAccent otherwise, as
    // colorScheme sets it.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
