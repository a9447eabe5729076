/*
 * Compose effect result that, on dispose, restores the view's keepScreenOn flag to the saved value
 * old.
 */
package com.cyvolin.chat

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnEffect(private val view: View, private val old: Boolean) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = old }
}
