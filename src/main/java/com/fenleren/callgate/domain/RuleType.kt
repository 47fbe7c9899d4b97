/*
 * Kinds of caller rule, each paired with a display title.
 */
package com.fenleren.callgate.domain

enum class RuleType(val title: String) {
    TRUSTED("Trusted"),
    ALLOWED("Allowed"),
    QUIET_ALLOWED("Quiet allowed"),
    REJECTED("Rejected"),
    SOFT_REJECTED("Soft rejected"),
}
