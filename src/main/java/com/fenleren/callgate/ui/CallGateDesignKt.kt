@file:JvmName("CallGateDesignKt")

package com.fenleren.callgate.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Static local: replacing the provided tokens recomposes the entire subtree under the provider
 * rather than tracking individual readers.
 */
val LocalCallGateDesign: ProvidableCompositionLocal<CallGateDesignTokens> = staticCompositionLocalOf {
    // Fallback used when no provider is present, so reads never fail.
    DefaultCallGateDesign
}

/** The dark palette the app starts from (AURORA); the other theme packs derive from it. */
internal val DefaultCallGateDesign: CallGateDesignTokens =
    CallGateDesignTokens(
        panel = Color(0xFF0B1724),
        panelHigh = Color(0xFF14283A),
        success = Color(0xFF62F5BA),
        warning = Color(0xFFFFCB69),
        danger = Color(0xFFFF6B7A),
        brandAccent = Color(0xFF5CE1E6),
        mutedAccent = Color(0xFF8198AA),
        glowPrimary = Color(0xFF36DCE6),
        glowSecondary = Color(0xFF916AFF),
        callAnswer = Color(0xFF39DD97),
        callReject = Color(0xFFFF516A),
        liquidGlassEnabled = false,
        glassSurfaceAlpha = 1f,
        motionEnabled = true,
    )
