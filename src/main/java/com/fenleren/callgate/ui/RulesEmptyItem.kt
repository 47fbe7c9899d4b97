/*
 * Shows the empty-state message for the rules list.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.CallRuleEntity

@Composable
internal fun LazyItemScope.RulesEmptyItem(rules: List<CallRuleEntity>) {
    // The text depends on the unfiltered rules: an empty list means no rules exist at all, and
    // otherwise the wording blames the current filter.
    EmptyState(if (rules.isEmpty()) "No direct rules yet" else "No rules in this filter")
}
