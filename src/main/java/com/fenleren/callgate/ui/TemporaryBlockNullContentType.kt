/*
 * Content-type function that ignores its item and always returns null.
 */
package com.fenleren.callgate.ui

object TemporaryBlockNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
