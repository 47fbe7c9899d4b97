/*
 * Gives null as the content type for every item it receives.
 */
package com.fenleren.callgate.ui

object AlphabetJumpRowNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
