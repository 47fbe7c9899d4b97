/*
 * Fixed caller categories, each carrying a display title and a short explanatory subtitle.
 */
package com.fenleren.callgate.domain

enum class CallerCategory(val title: String, val subtitle: String) {
    TRUSTED("Trusted", "Priority callers"),
    ALLOWED("Allowed", "Approved callers"),
    UNKNOWN("Unknown", "Numbers without a rule"),
    PRIVATE("Private", "Hidden / unavailable numbers"),
}
