/*
 * Index-based wrapper that applies a per-filter content-type function to the RuleFilter at that
 * list position.
 */
package com.fenleren.callgate.ui

class RuleFilterContentTypeLambda(private val contentType: Function1<RuleFilter, Any?>, private val items: List<RuleFilter>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
