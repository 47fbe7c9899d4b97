/*
 * Function object that forwards each number string to MainActivity.openWhatsAppVideo.
 */
package com.fenleren.callgate

internal class WhatsAppVideoOpener(private val delegate: MainActivity) : (String) -> Unit {
    override fun invoke(value: String) = delegate.openWhatsAppVideo(value)
}
