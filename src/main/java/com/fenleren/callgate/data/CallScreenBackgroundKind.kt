/*
 * Tells whether call-screen background media is an image or a video.
 */
package com.fenleren.callgate.data

enum class CallScreenBackgroundKind {
    IMAGE,
    VIDEO,
}
