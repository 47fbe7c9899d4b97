/*
 * Returns key of items[index], giving each lazy row its key.
 */
package com.fenleren.callgate.ui

class AlphabetJumpRowKeyLookup(
    val key: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
