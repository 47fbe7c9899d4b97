/*
 * Returns contentType of items[index]; an out-of-range index throws.
 */
package com.fenleren.callgate.ui

class AlphabetJumpRowContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
