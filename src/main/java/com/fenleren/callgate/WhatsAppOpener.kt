/*
 * Function object that forwards each number string to MainActivity.openWhatsApp.
 */
package com.fenleren.callgate

internal class WhatsAppOpener(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.openWhatsApp(value)
}
