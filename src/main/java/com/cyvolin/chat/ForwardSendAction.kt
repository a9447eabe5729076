/*
 * Forwards every message to every selected target inside a coroutine, advancing shared progress
 * counters and finally reporting success and failure counts. The busy flag blocks a second run
 * while one is active, and doneCount and totalCount are the values that ForwardProgress reads.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardSendAction(
    private val msgs: List<Msg>,
    private val scope: CoroutineScope,
    private val sel: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>,
    private val doneCount: MutableState<Int>,
    private val totalCount: MutableState<Int>,
    private val onDone: (ok: Int, fail: Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // With no targets selected, or with a run already active, the click does nothing.
        if (sel.value.isEmpty() || busy.value) return
        // The total is messages times targets, so 3 messages to 4 targets gives 12.
        busy.value = true; doneCount.value = 0; totalCount.value = msgs.size * sel.value.size
        scope.launch {
            var okCount = 0
            msgs.forEach { m -> sel.value.forEach { key ->
                val chatType = if (key.startsWith("g:")) 2 else 1
                // The target id is the number after the first colon; if it does not parse, the
                // target is skipped without advancing doneCount.
                val targetId = key.substringAfter(':').toLongOrNull() ?: return@forEach
                if (Fwd.one(m.id, chatType, targetId)) okCount++
                doneCount.value++
            } }
            val total = totalCount.value
            busy.value = false
            // Failures are the total minus the successes, so skipped targets count as failures.
            onDone(okCount, total - okCount)
        }
    }
}
