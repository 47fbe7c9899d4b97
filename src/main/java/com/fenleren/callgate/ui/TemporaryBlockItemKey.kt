/*
 * Turns a list index into an item key by applying the key function to the temporary block there.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.TemporaryBlockEntity

class TemporaryBlockItemKey(
    private val key: (TemporaryBlockEntity) -> Any,
    private val items: List<TemporaryBlockEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
