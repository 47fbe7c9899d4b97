/*
 * Click callback that makes its filter option the selected one by writing it to the shared state.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.MutableState

internal class SetRuleFilter(private val option: RuleFilter, private val filterState: MutableState<RuleFilter>) : Function0<Unit> {
    override fun invoke() {
        filterState.value = option
    }
}
