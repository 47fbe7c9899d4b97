package com.fenleren.callgate.ui

import com.fenleren.callgate.data.DeviceContact

internal class ContactItemContentType(
    private val items: List<DeviceContact>
) : (Int) -> Any?{
    // Items share no content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the result is discarded.
        items[index]
        return null
    }
}
