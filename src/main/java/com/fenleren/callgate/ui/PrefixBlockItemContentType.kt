/*
 * Maps a list index to a content type by applying the given function to the rule at that index.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.PrefixBlockRuleEntity

class PrefixBlockItemContentType(
    private val contentType: (PrefixBlockRuleEntity) -> Any?,
    private val items: List<PrefixBlockRuleEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
