/*
 * Function object that forwards each number string to MainActivity.openNextChat.
 */
package com.fenleren.callgate

internal class NextChatOpener(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.openNextChat(value)
}
