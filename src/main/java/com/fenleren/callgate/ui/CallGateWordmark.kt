/*
 * Shows the wordmark drawable in a fixed-size ImageView inside Compose and starts or stops its
 * animation to follow CallGateDesign.motionEnabled.
 */
package com.fenleren.callgate.ui

import android.graphics.drawable.Animatable
import android.widget.ImageView

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.fenleren.callgate.R

@Composable
fun CallGateTopBarWordmark(modifier: Modifier = Modifier) {
    // An animatable wordmark drawable runs only while motion is enabled.
    val motion = CallGateDesign.motionEnabled
    // The factory builds the ImageView once. The update lambda runs after creation and again when
    // the captured motion value changes. A drawable that is not Animatable is left alone.
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                // Gives accessibility services a label, because the image has no text.
                contentDescription = "CallGate"
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.cg_wordmark_topbar_v1)
            }
        },
        modifier = modifier
            .width(104.dp)
            .height(26.dp),
        update = { iv -> (iv.drawable as? Animatable)?.let { if (motion) it.start() else it.stop() } },
    )
}
