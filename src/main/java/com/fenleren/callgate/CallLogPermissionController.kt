/*
 * Holds whether call-log permission is granted, plus a callback requesting it.
 */
package com.fenleren.callgate

internal data class CallLogPermissionController(
    val granted: Boolean,
    val request: () -> Unit,
)
