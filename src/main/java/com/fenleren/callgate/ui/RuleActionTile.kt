/*
 * Shows a full-width tile that asks for the rule dialog by setting ruleDialogVisible to true, and
 * nothing here sets it back to false.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenleren.callgate.data.CallRuleEntity

internal class RuleActionTile(
    private val existingRule: CallRuleEntity?,
    private val normalizedNumber: String?,
    private val ruleDialogVisible: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The label reflects only whether existingRule is null, and the tile stays disabled
        // without a normalized number in either case.
        val actionTitle = if (existingRule == null) "Create CallGate rule" else "Change CallGate rule"
        ContactActionTile(
            title = actionTitle,
            modifier = Modifier.fillMaxWidth(),
            enabled = normalizedNumber != null,
            onClick = {
                if (normalizedNumber != null) {
                    ruleDialogVisible.value = true
                }
            },
        )
    }
}
