/*
 * Wraps RulesBehaviorLegend as a lazy list item and forwards the five per-category rule counts by
 * name, unchanged, so the caller must compute every count.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RulesBehaviorLegendItem(
    trustedCount: Int,
    allowedCount: Int,
    quietCount: Int,
    rejectedCount: Int,
    softRejectedCount: Int,
) {
    RulesBehaviorLegend(
        trustedCount = trustedCount,
        allowedCount = allowedCount,
        quietCount = quietCount,
        rejectedCount = rejectedCount,
        softRejectedCount = softRejectedCount,
    )
}
