/*
 * Exposes the current design tokens to composable code. Each getter of CallGateDesign reads
 * LocalCallGateDesign.current, so UI code gets whatever CallGateDesignTokens an enclosing
 * CompositionLocalProvider supplies, or DefaultCallGateDesign when none does. The getters are
 * @Composable because reading a composition local needs a composition, so they cannot be called
 * from plain code.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Stores nothing itself and reads the local again on every access, so values follow the provider
 * in scope at each call site.
 */
object CallGateDesign {
    val panel: Color
        @Composable get() = LocalCallGateDesign.current.panel
    val panelHigh: Color
        @Composable get() = LocalCallGateDesign.current.panelHigh
    val success: Color
        @Composable get() = LocalCallGateDesign.current.success
    val warning: Color
        @Composable get() = LocalCallGateDesign.current.warning
    val danger: Color
        @Composable get() = LocalCallGateDesign.current.danger
    val brandAccent: Color
        @Composable get() = LocalCallGateDesign.current.brandAccent
    val mutedAccent: Color
        @Composable get() = LocalCallGateDesign.current.mutedAccent
    val glowPrimary: Color
        @Composable get() = LocalCallGateDesign.current.glowPrimary
    val glowSecondary: Color
        @Composable get() = LocalCallGateDesign.current.glowSecondary
    val callAnswer: Color
        @Composable get() = LocalCallGateDesign.current.callAnswer
    val callReject: Color
        @Composable get() = LocalCallGateDesign.current.callReject
    val liquidGlassEnabled: Boolean
        @Composable get() = LocalCallGateDesign.current.liquidGlassEnabled
    val glassSurfaceAlpha: Float
        @Composable get() = LocalCallGateDesign.current.glassSurfaceAlpha
    val motionEnabled: Boolean
        @Composable get() = LocalCallGateDesign.current.motionEnabled
}

/**
 * A static local does not track individual readers, so providing a new value recomposes the whole
 * subtree under the provider, which suits tokens that change rarely, such as on a theme switch.
 */
val LocalCallGateDesign: ProvidableCompositionLocal<CallGateDesignTokens> = staticCompositionLocalOf {
    // Returned to any reader that has no provider above it in the composition.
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
