package com.fenleren.callgate

/** Intent extra key and start destinations used when launching the app. */
object CallGateIntents {
    /**
     * Package-prefixed so this extra key does not clash with other apps' extras.
     */
    const val EXTRA_START_DESTINATION: String =
        "com.fenleren.callgate.extra.START_DESTINATION"
    const val DESTINATION_SETTINGS: String = "SETTINGS"
    const val DESTINATION_DIALER: String = "DIALER"
}
