/*
 * Names the steps the policy can choose for a Soft Reply job.
 */
package com.fenleren.callgate.service

enum class SoftReplyWorkAction { DISPATCH, WAIT_FOR_CALLBACKS, EXPIRE_STALE_QUEUE, EXPIRE_UNCERTAIN_SEND, COMPLETE }
