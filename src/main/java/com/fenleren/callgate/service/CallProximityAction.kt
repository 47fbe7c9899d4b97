package com.fenleren.callgate.service

internal enum class CallProximityAction {
    ACQUIRE,
    RELEASE_IMMEDIATELY,
    RELEASE_WHEN_FAR
}
