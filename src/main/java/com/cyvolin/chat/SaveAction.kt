/*
 * Commits the draft text according to the editing mode. Mode 1 goes to saveName and any other
 * value goes to saveAnn; both receive the same shared states, the group id and the context.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SaveAction(
    private val editing: MutableState<Int>,
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val gid: Long,
    private val info: MutableState<GroupInfo?>,
    private val members: MutableState<List<Member>>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
  override operator fun invoke() {
    // Editing is 1 after tapping the name row and 2 after tapping the introduction row.
    if (editing.value == 1) saveName(scope,
        draft, ctx, busy, gid, editing, info, members, loading) else
        saveAnn(scope, draft, busy, gid, editing, ctx,
            info, members, loading)
      }
  }
