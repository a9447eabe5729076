package com.cyvolin.chat

import androidx.compose.runtime.DisposableEffectResult

private class ObserverDisposable(private val owner: androidx.lifecycle.LifecycleOwner, private val observer: androidx.lifecycle.LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Detach when the effect leaves composition so lifecycle events stop arriving.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
