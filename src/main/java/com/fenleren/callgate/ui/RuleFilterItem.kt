/*
 * Renders one rule-filter tab of a lazy list by index. The tab shows the filter's title, that
 * filter's rule count and whether it is the selected filter. Its callback selects the filter by
 * writing it to the shared filter state.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenleren.callgate.data.CallRuleEntity

class RuleFilterItem(
    private val items: List<RuleFilter>,
    private val rules: List<CallRuleEntity>,
    private val trustedCount: Int,
    private val allowedCount: Int,
    private val quietCount: Int,
    private val rejectedCount: Int,
    private val softRejectedCount: Int,
    private val filterState: MutableState<RuleFilter>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        RuleFilterTab(
            filter.title,
            when (filter) {
                // ALL uses the size of the whole rule list rather than adding up the category
                // counts.
                RuleFilter.ALL -> rules.size
                RuleFilter.PRIORITY -> trustedCount
                RuleFilter.PASS -> allowedCount
                RuleFilter.QUIET -> quietCount
                // Blocked adds both reject kinds, e.g. 3 rejected and 2 soft-rejected show 5.
                RuleFilter.BLOCKED -> rejectedCount + softRejectedCount
            },
            filterState.value == filter,
            remember(filter) { SetRuleFilter(filter, filterState) }
        )
    }
}
