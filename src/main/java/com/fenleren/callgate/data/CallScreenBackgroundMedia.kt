/*
 * Describes a chosen call-screen background by URI string, optional MIME type and kind.
 */
package com.fenleren.callgate.data

data class CallScreenBackgroundMedia(
    val uriString: String,
    val mimeType: String?,
    val kind: CallScreenBackgroundKind,
)
