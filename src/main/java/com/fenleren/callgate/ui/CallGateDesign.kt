package com.fenleren.callgate.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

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
