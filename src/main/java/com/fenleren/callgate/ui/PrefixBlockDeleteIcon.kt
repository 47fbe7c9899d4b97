/*
 * Draws the delete icon for one prefix block rule in the theme's error colour, with a content
 * description that names the rule's label for accessibility services.
 */
package com.fenleren.callgate.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.PrefixBlockRuleEntity

internal class PrefixBlockDeleteIcon(
    private val rule: PrefixBlockRuleEntity,
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Delete ${rule.label}",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
