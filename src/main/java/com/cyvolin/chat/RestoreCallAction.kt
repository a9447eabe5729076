/*
 * Singleton callback that sets CallCenter's minimized state back to false.
 */
package com.cyvolin.chat

internal object RestoreCallAction : () -> Unit {
    override fun invoke() = CallCenter.updateMinimized(false)
}
