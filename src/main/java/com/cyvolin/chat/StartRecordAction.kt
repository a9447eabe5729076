/*
 * Binds startRecord to the context, recorder, microphone-permission launcher, seconds state and
 * recording flag, so the UI can start recording through a no-argument callback.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class StartRecordAction(
    private val ctx: Context,
    private val rec: VoiceRecorder,
    private val micPerm: ManagedActivityResultLauncher<String, Boolean>,
    private val recSec: MutableState<Int>,
    private val recording: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = startRecord(ctx, rec, micPerm, recSec, recording)
}
