/*
 * Shows the firewall summary card as a lazy-list item. It passes both status strings through
 * unchanged and reduces each of the three rule lists to its size, so FirewallHeroCard receives
 * only counts.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.PrefixBlockRuleEntity
import com.fenleren.callgate.data.TemporaryAccessEntity
import com.fenleren.callgate.data.TemporaryBlockEntity

internal class FirewallHeroItem(
    private val repeatStatus: String,
    private val floodStatus: String,
    private val prefixBlockRules: List<PrefixBlockRuleEntity>,
    private val temporaryBlocks: List<TemporaryBlockEntity>,
    private val temporaryAccesses: List<TemporaryAccessEntity>,
) {
    @Composable
    fun LazyItemScope.Content() {
        FirewallHeroCard(
            repeatStatus = repeatStatus,
            floodStatus = floodStatus,
            prefixRuleCount = prefixBlockRules.size,
            temporaryBlockCount = temporaryBlocks.size,
            temporaryAccessCount = temporaryAccesses.size,
        )
    }
}
