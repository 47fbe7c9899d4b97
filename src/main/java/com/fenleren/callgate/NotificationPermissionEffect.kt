/*
 * Asks for the notification permission when the screen starts without a direct-call number,
 * running again only if that number changes.
 */
package com.fenleren.callgate

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun NotificationPermissionEffect(
    initialDirectCallNumber: String?,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationPermissionGranted: MutableState<Boolean>,
) {
    LaunchedEffect(initialDirectCallNumber) {
        // The request is skipped below Android 13, where POST_NOTIFICATIONS is not a runtime
        // permission, and when the permission is already granted.
        if (
            initialDirectCallNumber == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationPermissionGranted.value
        ) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
