/*
 * Final screening outcomes, each titled in the past tense for display.
 */
package com.fenleren.callgate.domain

enum class ScreeningAction(val title: String) { ALLOW("Allowed"), SILENCE("Silenced"), REJECT("Rejected") }
