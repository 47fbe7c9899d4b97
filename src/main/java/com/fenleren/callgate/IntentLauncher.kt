/*
 * Adapts an activity-result launcher into an (Intent) -> Unit callback, the same shape as
 * ContinuePhoneCallLauncher.
 */
package com.fenleren.callgate

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

internal class IntentLauncher(private val delegate: ManagedActivityResultLauncher<Intent, *>) : (Intent) -> Unit {
    override fun invoke(value: Intent) = delegate.launch(value)
}
