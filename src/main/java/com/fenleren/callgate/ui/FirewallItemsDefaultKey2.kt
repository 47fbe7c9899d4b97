package com.fenleren.callgate.ui

object FirewallItemsDefaultKey2 : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever it is.
     */
    override fun invoke(item: Any?): Any? = null
}
