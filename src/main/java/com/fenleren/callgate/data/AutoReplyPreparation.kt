/*
 * Result of preparing an auto-reply: either a ready job or a blocked send while the cooldown is
 * active.
 */
package com.fenleren.callgate.data

sealed interface AutoReplyPreparation {
    data class Ready(val job: AutoReplyJobEntity) : AutoReplyPreparation
    data object CooldownActive : AutoReplyPreparation
}
