/*
 * Turns a list index into the key of the RuleFilter at that position.
 */
package com.fenleren.callgate.ui

class RuleFilterKeyLambda(private val key: Function1<RuleFilter, Any>, private val items: List<RuleFilter>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
