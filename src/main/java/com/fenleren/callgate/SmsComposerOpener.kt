/*
 * Function object that forwards each number string to MainActivity.openSmsComposer.
 */
package com.fenleren.callgate

internal class SmsComposerOpener(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.openSmsComposer(value)
}
