/*
 * Names three proximity steps: acquire, release at once, or release when far.
 */
package com.fenleren.callgate.service

enum class CallProximityAction {
    ACQUIRE,
    RELEASE_IMMEDIATELY,
    RELEASE_WHEN_FAR
}
