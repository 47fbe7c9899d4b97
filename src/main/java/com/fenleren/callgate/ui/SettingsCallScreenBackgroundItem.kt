/*
 * Settings list item that forwards the nullable call-screen background media and its choose and
 * clear callbacks to CallScreenBackgroundCard unchanged.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.CallScreenBackgroundMedia

@Composable
fun LazyItemScope.SettingsCallScreenBackgroundItem(
    callScreenBackgroundMedia: CallScreenBackgroundMedia?,
    onChooseCallScreenBackground: () -> Unit,
    onClearCallScreenBackground: () -> Unit,
) {
    // A null media value is passed on as is, and no default is substituted here.
    CallScreenBackgroundCard(
        backgroundMedia = callScreenBackgroundMedia,
        onChoose = onChooseCallScreenBackground,
        onClear = onClearCallScreenBackground,
    )
}
