/*
 * Adapts a per-entry content-type function to the index-based form a lazy list asks for by looking
 * up the entry at that index.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.DeviceCallLogEntry

class RecentCallContentTypeLambda(private val contentType: Function1<DeviceCallLogEntry, Any?>, private val items: List<DeviceCallLogEntry>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
