/*
 * Function object that forwards each number string to MainActivity.copyNumber.
 */
package com.fenleren.callgate

internal class NumberCopier(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.copyNumber(value)
}
