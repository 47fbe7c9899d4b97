/*
 * Function object that forwards each number string to MainActivity.openDialer.
 */
package com.fenleren.callgate

internal class DialerOpener(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.openDialer(value)
}
