/*
 * Content-type function giving every RuleFilter tab the same null content type.
 */
package com.fenleren.callgate.ui

object RuleFilterNullContentType : Function1<RuleFilter, Any?> {
    override fun invoke(item: RuleFilter): Any? = null
}
