/*
 * Lists the rule filter choices, each carrying the label text shown for it.
 */
package com.fenleren.callgate.ui

enum class RuleFilter(val title: String) {
    ALL("All"), PRIORITY("Priority"), PASS("Allow"), QUIET("Silent"), BLOCKED("Blocked")
}
