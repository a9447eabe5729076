/*
 * Appends an @-mention for one member to the draft and records the member's id, acting only while
 * mention mode is on.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

internal class MentionMemberAction(private val member: Member, private val mentionMode: MutableState<Boolean>, private val text: MutableState<String>, private val mentionIds: MutableState<List<Long>>, private val showMembers: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        if (mentionMode.value) {
            // trimStart keeps an empty draft from starting with a space, so "" becomes "@name ".
            text.value = (text.value + "@" + member.name + " ").trimStart()
            mentionIds.value = mentionIds.value + member.id
            showMembers.value = false
            mentionMode.value = false
        }
    }
}
