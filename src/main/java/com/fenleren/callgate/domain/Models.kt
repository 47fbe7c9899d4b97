/*
 * Converts unknown-caller actions to profile actions, and profile actions to screening actions, by
 * matching constant names.
 */
package com.fenleren.callgate.domain

/**
 * The exhaustive when stops compiling if a constant is added without a mapping.
 */
fun UnknownAction.toProfileAction(): ProfileAction = when (this) {
    UnknownAction.ALLOW -> ProfileAction.ALLOW
    UnknownAction.SILENCE -> ProfileAction.SILENCE
    UnknownAction.REJECT -> ProfileAction.REJECT
}

fun ProfileAction.toScreeningAction(): ScreeningAction = when (this) {
    ProfileAction.ALLOW -> ScreeningAction.ALLOW
    ProfileAction.SILENCE -> ScreeningAction.SILENCE
    ProfileAction.REJECT -> ScreeningAction.REJECT
}
