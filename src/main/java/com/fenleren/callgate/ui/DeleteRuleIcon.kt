/*
 * Draws a delete-outline icon for one call rule, in the theme's error color, as a reusable
 * no-argument composable.
 */
package com.fenleren.callgate.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.CallRuleEntity

internal class DeleteRuleIcon(private val rule: CallRuleEntity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description adds the rule's label, so screen readers name the rule that
        // would be deleted.
        Icon(Icons.Default.DeleteOutline, contentDescription = "Delete " + rule.label, tint = MaterialTheme.colorScheme.error)
    }
}
