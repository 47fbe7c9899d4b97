/*
 * Bundles the Material color scheme with the app's design tokens.
 */
package com.fenleren.callgate.ui

import androidx.compose.material3.ColorScheme

internal data class CallGatePalette(
    val material: ColorScheme,
    val design: CallGateDesignTokens,
)
