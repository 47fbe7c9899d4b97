/*
 * Titles the rules section after the filter that is currently selected.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RulesSectionHeaderItem(selectedFilter: RuleFilter) {
    RulesSectionHeader(
        when (selectedFilter) {
            // ALL gets a fixed title, and any other filter appends "rules" to its own title.
            RuleFilter.ALL -> "All local rules"
            else -> "${selectedFilter.title} rules"
        },
    )
}
