/*
 * Maps a list index to a content type by applying the given function to the temporary block at
 * that index.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.TemporaryBlockEntity

class TemporaryBlockItemContentType(
    private val contentType: (TemporaryBlockEntity) -> Any?,
    private val items: List<TemporaryBlockEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
