/*
 * A shared function object that ignores its argument and always returns null.
 */
package com.fenleren.callgate.ui

object TemporaryAccessNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
