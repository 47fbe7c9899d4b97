/*
 * Describes one in-call button: icon, label, a description that defaults to the label, state flags
 * and a click handler.
 */
package com.fenleren.callgate.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class InCallAction(
    val icon: ImageVector,
    val label: String,
    val description: String = label,
    val enabled: Boolean = true,
    val active: Boolean = false,
    val onClick: () -> Unit,
)
