package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Forwards to rulesListItems by position. The five adjacent Int fields can be transposed without
 * any type error.
 */
class RulesListItemsLambda(
    @JvmField val rules: List<*>,
    @JvmField val trustedCount: Int,
    @JvmField val allowedCount: Int,
    @JvmField val quietCount: Int,
    @JvmField val rejectedCount: Int,
    @JvmField val softRejectedCount: Int,
    @JvmField val filteredRules: List<*>,
    @JvmField val filterState: MutableState<*>,
    @JvmField val onDelete: Function1<*, *>
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        return rulesListItems(rules, trustedCount, allowedCount, quietCount, rejectedCount, softRejectedCount, filteredRules, filterState, onDelete, scope as LazyListScope)
    }
}
