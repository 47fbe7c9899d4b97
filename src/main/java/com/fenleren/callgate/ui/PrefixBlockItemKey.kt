/*
 * Turns a list index into an item key by applying the key function to the rule at that index.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.PrefixBlockRuleEntity

class PrefixBlockItemKey(
    private val key: (PrefixBlockRuleEntity) -> Any,
    private val items: List<PrefixBlockRuleEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
