/*
 * Fraction of sends finished, or 0 when nothing is scheduled, which avoids dividing by zero; 3
 * done of 12 gives 0.25.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class ForwardProgress(
    private val totalCount: MutableState<Int>,
    private val doneCount: MutableState<Int>,
) : () -> Float {
    override fun invoke(): Float = if (totalCount.value == 0) 0f else doneCount.value.toFloat() / totalCount.value
}
