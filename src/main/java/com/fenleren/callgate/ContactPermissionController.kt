package com.fenleren.callgate

/** Contact-permission state and a callback that requests the permission. */
internal data class ContactPermissionController(
    val granted: Boolean,
    val request: () -> Unit,
)
