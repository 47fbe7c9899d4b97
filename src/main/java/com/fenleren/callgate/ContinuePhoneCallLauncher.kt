/*
 * Adapts a Compose activity-result launcher into an (Intent) -> Unit function that launches each
 * intent it is given.
 */
package com.fenleren.callgate

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ContinuePhoneCallLauncher(private val launcher: ManagedActivityResultLauncher<Intent, *>) : (Intent) -> Unit {
    override fun invoke(intent: Intent) = launcher.launch(intent)
}
