/*
 * Maps a list index to a content type by applying the given function to the temporary access entry
 * at that index.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.TemporaryAccessEntity

class TemporaryAccessItemContentType(
    private val contentType: (TemporaryAccessEntity) -> Any?,
    private val items: List<TemporaryAccessEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
