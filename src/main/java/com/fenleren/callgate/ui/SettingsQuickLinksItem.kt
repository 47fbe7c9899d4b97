/*
 * Puts the settings quick links into a lazy list item and passes the contacts, firewall and
 * activity callbacks through in that order.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsQuickLinksItem(
    onOpenContacts: () -> Unit,
    onOpenFirewall: () -> Unit,
    onOpenActivity: () -> Unit,
) {
    SettingsQuickLinks(onOpenContacts, onOpenFirewall, onOpenActivity)
}
