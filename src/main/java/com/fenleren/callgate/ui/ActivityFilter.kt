/*
 * Enumerates four filter choices, each carrying the text label shown for it.
 */
package com.fenleren.callgate.ui

enum class ActivityFilter(val label: String) {
    ALL("All"),
    BLOCKED("Blocked"),
    SILENCED("Silent"),
    ALLOWED("Allowed")
}
