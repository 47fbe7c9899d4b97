/*
 * Shows the empty-state message for the recent-calls list, choosing its text from the search
 * query.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecentCallsEmptyState(private val query: MutableState<String>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // isBlank treats a whitespace-only query like an empty one, so typing only spaces still
        // shows the no-recent-calls text.
        EmptyState(if (query.value.isBlank()) "No recent calls" else "No matching calls")
    }
}
