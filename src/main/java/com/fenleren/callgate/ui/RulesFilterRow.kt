/*
 * Draws a horizontal strip with one option per RuleFilter entry. Each option is labelled with how
 * many rules that filter covers, and tapping an option writes it into the shared filterState.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.fenleren.callgate.data.CallRuleEntity

@Composable
internal fun LazyItemScope.RulesFilterRow(
    rules: List<CallRuleEntity>,
    trustedCount: Int,
    allowedCount: Int,
    quietCount: Int,
    rejectedCount: Int,
    softRejectedCount: Int,
    filterState: MutableState<RuleFilter>,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Prefixing the key with the filter name keeps each key unique and stable across
        // recompositions.
        items(RuleFilter.entries.toList(), key = { "rules_filter:${it.name}" }) { filter ->
            val count = when (filter) {
                RuleFilter.ALL -> rules.size
                RuleFilter.PRIORITY -> trustedCount
                RuleFilter.PASS -> allowedCount
                RuleFilter.QUIET -> quietCount
                // BLOCKED adds both reject kinds, so 3 rejected plus 2 soft-rejected shows 5.
                RuleFilter.BLOCKED -> rejectedCount + softRejectedCount
            }
            // Assigning filterState.value recomposes whatever reads that state.
            FilterOption(filter, filterState.value, count) { filterState.value = it }
        }
    }
}
