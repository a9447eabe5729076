/*
 * Draws a group management screen from shared Compose states. It shows a top bar with a back
 * button and an upload label while busy. Once loading ends and group info is present, it lists the
 * name, introduction, id, an invite button, the members and a leave or disband button; until then
 * it shows a spinner. Taps never act directly: they only set states such as editing, draft,
 * inviteOpen, memberAction and the confirm flags, which other code reads. Choosing a member opens
 * a bottom sheet over the page, and its remove option depends on comparing the viewer's role with
 * the member's.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Every state here is both read and written by the screen. Reading a MutableState value inside the
 * composable subscribes to it, so any change redraws the affected part.
 */
internal class GroupManageContent(
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<GroupInfo?>,
    private val editing: MutableState<Int>,
    private val draft: MutableState<String>,
    private val scope: CoroutineScope,
    private val gid: Long,
    private val ctx: Context,
    private val inviteOpen: MutableState<Boolean>,
    private val members: MutableState<List<Member>>,
    private val memberAction: MutableState<Member?>,
    private val confirmDisband: MutableState<Boolean>,
    private val confirmLeave: MutableState<Boolean>,
    private val confirmKick: MutableState<Member?>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The outer Box lets the member sheet, drawn after the Column, stack on top of the whole
        // page.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { Text("群管理") },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        if (busy.value) {
                            Text("上传中…")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFF7F7F7)),
                )
                val g = info.value
                // The list appears only when loading is false and info is non-null. If either
                // check fails the spinner shows, so a finished load that leaves info null keeps
                // spinning.
                if (!loading.value && g != null) {
                    // Role 1 is the owner, as roleName labels it, and it chooses disband over
                    // leave at the bottom of the list.
                    val isOwner: Boolean = g.myRole == 1
                    val canManage: Boolean = g.canManage
                    // weight(1f) gives the list whatever height is left under the top bar.
                    LazyColumn(Modifier.weight(1f)) {
                        item {
                            Text(
                                "群名称：" + g.name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = canManage) {
                                        editing.value = 1
                                        draft.value = g.name
                                    }
                                    .padding(16.dp),
                            )
                        }
                        item {
                            Text(
                                "群介绍：" + (g.announcement ?: ""),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = canManage) {
                                        // Mode 2 edits the introduction; a null announcement
                                        // starts the draft empty.
                                        editing.value = 2
                                        draft.value = g.announcement ?: ""
                                    }
                                    .padding(16.dp),
                            )
                        }
                        item {
                            Text("群ID：$gid", modifier = Modifier.padding(16.dp))
                        }
                        // The invite button appears only for managers and only sets inviteOpen.
                        if (canManage) {
                            item {
                                TextButton(onClick = { inviteOpen.value = true }) {
                                    Text("邀请成员")
                                }
                            }
                        }
                        // Every member row, whatever the viewer's role, opens the action sheet for
                        // that member.
                        items(members.value) { m ->
                            Text(
                                m.username + "  (" + roleName(m.role) + ")",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { memberAction.value = m }
                                    .padding(16.dp),
                            )
                        }
                        item {
                            // The owner gets disband and everyone else gets leave; either tap only
                            // raises its confirm flag.
                            if (isOwner) {
                                TextButton(onClick = { confirmDisband.value = true }) {
                                    Text("解散群", color = GM_RED)
                                }
                            } else {
                                TextButton(onClick = { confirmLeave.value = true }) {
                                    Text("退出群", color = GM_RED)
                                }
                            }
                        }
                    }
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // Reading the value once into a local lets the null check smart-cast it, and the sheet
            // then uses the same member throughout.
            val member = memberAction.value
            if (member != null) {
                // Dimmed backdrop; tapping it dismisses the member actions sheet.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable { memberAction.value = null }
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding(),
                    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                    color = PCARD,
                ) {
                    Column(
                        Modifier
                            .padding(16.dp)
                            .fillMaxWidth()
                    ) {
                        Text(
                            member.username + "  (" + roleName(member.role) + ")",
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(bottom = 12.dp),
                        )
                        // Missing info counts as role 0, which hides the remove option.
                        val actorRole: Int = info.value?.myRole ?: 0
                        // Owners may remove anyone except a role-1 member, and any nonzero role
                        // may remove role-0 members. For example, actor 2 with target 0 shows the
                        // button, actor 2 with target 2 hides it, actor 1 with target 2 shows it,
                        // and actor 0 never sees it.
                        if ((actorRole == 1 && member.role != 1) || (actorRole != 0 && member.role == 0)) {
                            // Clearing memberAction first closes the sheet, and setting
                            // confirmKick then hands the member to the confirmation step.
                            TextButton(onClick = {
                                memberAction.value = null
                                confirmKick.value = member
                            }) {
                                Text("从群移除", color = GM_RED)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps 1 and 2 to the owner and administrator labels; every other value, including 0, reads as an
 * ordinary member.
 */
private fun roleName(role: Int): String = when (role) {
    1 -> "群主"
    2 -> "管理员"
    else -> "成员"
}
