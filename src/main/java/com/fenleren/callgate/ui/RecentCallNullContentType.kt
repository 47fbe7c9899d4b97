/*
 * Content-type function that returns null for every recent-call entry, so all rows share one
 * content type.
 */
package com.fenleren.callgate.ui

import com.fenleren.callgate.data.DeviceCallLogEntry

object RecentCallNullContentType : Function1<DeviceCallLogEntry, Any?> {
    override fun invoke(item: DeviceCallLogEntry): Any? = null
}
