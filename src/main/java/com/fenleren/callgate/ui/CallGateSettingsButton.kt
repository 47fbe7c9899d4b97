/*
 * Draws a fixed-size "Setări" settings button: an 82×48 dp clickable area wraps a smaller 76×38 dp
 * glowing pill. Its colors come from CallGateDesign. The gradient brushes are remembered, so they
 * are rebuilt only when those colors change.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun CallGateSettingsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    val panel = CallGateDesign.panel
    val panelHigh = CallGateDesign.panelHigh
    val primary = CallGateDesign.glowPrimary
    val secondary = CallGateDesign.glowSecondary
    // The fill shifts panelHigh 10% toward primary on the left and 11% toward secondary on the
    // right, with the plain panel color in the middle.
    val fill = remember(panel, panelHigh, primary, secondary) {
        Brush.horizontalGradient(
            listOf(
                lerp(panelHigh, primary, 0.1f),
                panel,
                lerp(panelHigh, secondary, 0.11f),
            ),
        )
    }
    // The border runs from primary through half-transparent white to secondary, matching the
    // shadow tints below.
    val border = remember(primary, secondary) {
        Brush.horizontalGradient(
            listOf(
                primary,
                Color.White.copy(alpha = 0.52f),
                secondary,
            ),
        )
    }

    // The outer box is larger than the visible pill, by 3 dp per side horizontally and 5 dp
    // vertically. This lets the touch target and ripple, clipped to 15 dp corners, extend past the
    // drawn shape.
    Box(
        modifier = modifier
            .width(82.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(15.dp))
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The shadow comes before background and border in the modifier chain, so it is drawn
        // beneath them. Its ambient and spot colors are tinted to produce the colored glow.
        Box(
            modifier = Modifier
                .width(76.dp)
                .height(38.dp)
                .shadow(
                    elevation = 10.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = primary.copy(alpha = 0.46f),
                    spotColor = secondary.copy(alpha = 0.52f),
                )
                .background(fill, shape)
                .border(BorderStroke(1.5.dp, border), shape),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps the label on one row inside the 38 dp pill.
            Text(
                text = "Setări",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
