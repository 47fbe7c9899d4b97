/*
 * Turns a list index into an item key by applying the key function to the temporary access entry
 * there.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.TemporaryAccessEntity

class TemporaryAccessItemKey(
    private val key: (TemporaryAccessEntity) -> Any,
    private val items: List<TemporaryAccessEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
