/*
 * Lists the filter choices for contacts, each with the title shown to the user.
 */
package com.fenleren.callgate.ui

internal enum class ContactFilter(val title: String) {
    ALL("All"),
    FAVORITES("Favorites"),
    PROTECTED("With rules"),
    NO_RULE("No rule"),
    BLOCKED("Blocked"),
}
