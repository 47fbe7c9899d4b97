/*
 * Maps a list index to a list key by passing the index and its contact to key.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.DeviceContact

internal class ContactItemKey(
    private val key: (index: Int, item: DeviceContact) -> Any,
    private val items: List<DeviceContact>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
