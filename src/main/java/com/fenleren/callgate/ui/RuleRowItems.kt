package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.fenleren.callgate.data.CallRuleEntity

// One row per rule, each with its delete action.
internal fun LazyListScope.ruleRowItems(
    rules: List<CallRuleEntity>,
    onDelete: (CallRuleEntity) -> Unit,
) {
    // No key is given, so each row is identified by its list position.
    items(rules) { rule ->
        RuleRow(rule, onDelete)
    }
}
