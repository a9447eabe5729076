/*
 * Singleton callback that sets CallCenter's minimized state to true.
 */
package com.cyvolin.chat

internal object MinimizeCallAction : () -> Unit {
    override fun invoke() = CallCenter.updateMinimized(true)
}
