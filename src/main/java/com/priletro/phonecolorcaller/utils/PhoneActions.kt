package com.priletro.phonecolorcaller.utils

/**
 * The local broadcast action sent when a call ends or is answered, which closes the call screen.
 */
object PhoneActions {
    /**
     * Sender and receiver of the close broadcast both take it from here, so they stay matched.
     */
    fun getAction(): String = "com.priletro.phonecolorcaller.CALL_STATE_CHANGED"
}
