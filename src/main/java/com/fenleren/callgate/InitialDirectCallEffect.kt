/*
 * Starts a phone call for a direct-call number handed to the screen, running again only when that
 * number changes; null starts nothing.
 */
package com.fenleren.callgate

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun InitialDirectCallEffect(
    initialDirectCallNumber: String?,
    startPhoneCall: (String, Boolean) -> Unit,
) {
    LaunchedEffect(initialDirectCallNumber) {
        initialDirectCallNumber?.let { startPhoneCall(it, true) }
    }
}
