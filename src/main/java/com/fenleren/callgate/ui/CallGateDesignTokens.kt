/*
 * Holds one immutable set of colours and visual flags; as a data class it gets value equality and
 * copy(), so variants can change just a few fields.
 */
package com.fenleren.callgate.ui

import androidx.compose.ui.graphics.Color

data class CallGateDesignTokens(
    val panel: Color,
    val panelHigh: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val brandAccent: Color,
    val mutedAccent: Color,
    val glowPrimary: Color,
    val glowSecondary: Color,
    val callAnswer: Color,
    val callReject: Color,
    val liquidGlassEnabled: Boolean,
    val glassSurfaceAlpha: Float,
    val motionEnabled: Boolean,
)
