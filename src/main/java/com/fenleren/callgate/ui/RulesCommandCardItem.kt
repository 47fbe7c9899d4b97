/*
 * Composable list item that shows the rules summary card from the per-category counts.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RulesCommandCardItem(
    private val trustedCount: Int,
    private val allowedCount: Int,
    private val quietCount: Int,
    private val rejectedCount: Int,
    private val softRejectedCount: Int
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The card takes one blocked total, so 4 rejected and 1 soft-rejected pass 5.
        RulesCommandCard(trustedCount, allowedCount, quietCount, rejectedCount + softRejectedCount)
    }
}
