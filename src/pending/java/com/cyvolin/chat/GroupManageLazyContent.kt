/*
 * Builds the item list of a group management screen as a lambda applied to a LazyListScope: a
 * header card, the announcement row, an optional block of setting toggles, a member header, one
 * row per member and a bottom action card. All inputs arrive through the constructor. The header,
 * member and action rows do not act directly; they write to shared MutableState holders such as
 * editing, draft, inviteOpen, memberAction, confirmDisband and confirmLeave, so the hosting screen
 * reacts on its next recomposition. The setting rows are delegated to ManageItemContent, which
 * receives the scope, context, busy flag and group state. Every item carries a fixed or id-based
 * key so Compose can keep item state as the list changes.
 */
package com.cyvolin.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * canManage gates both the settings section and member-row taps. isOwner chooses between disband
 * and leave, and together with canManage it enables name editing.
 */
private class GroupManageLazyContent(
    private val canManage: Boolean,
    private val gi: GroupInfo?,
    private val isOwner: Boolean,
    private val editing: MutableState<Int>,
    private val draft: MutableState<String>,
    private val st: Map<String, Int>,
    private val scope: CoroutineScope,
    private val info: MutableState<GroupInfo?>,
    private val gid: Long,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val inviteOpen: MutableState<Boolean>,
    private val members: MutableState<List<Member>>,
    private val memberAction: MutableState<Member?>,
    private val confirmDisband: MutableState<Boolean>,
    private val confirmLeave: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The values are copied into locals so the item lambdas capture plain values. The local
        // info is the GroupInfo snapshot gi, while this.info remains the MutableState handed to
        // the settings rows.
        val canEdit = canManage
        val info = gi
        val isOwner = isOwner
        // The name, id and description come from the gi snapshot. With a null group they fall back
        // to an empty name and id 0, and the description line is left out.
        lazyColumn.item(
            content = {
                @Composable
                fun HeadContent() {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(GM_CARD)
                            .padding(horizontal = 20.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        AvatarBox("", "", true, false, 64)
                        Spacer(Modifier.height(12.dp))
                        // Tapping the name opens the name editor (editing mode 1)
                        Text(
                            info?.name ?: "",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable(enabled = canEdit && isOwner) {
                                // The draft is seeded with the current name before the mode
                                // switches, so the editor opens prefilled rather than empty; a
                                // null group seeds an empty string.
                                draft.value = info?.name ?: ""
                                editing.value = 1
                            }
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("群号：${info?.id ?: 0}", color = GM_SUB, fontSize = 12.sp)
                        // isNullOrBlank on the null-safe chain hides the line both when the group
                        // is null and when the description is empty or whitespace.
                        if (!info?.desc.isNullOrBlank()) {
                            Text(
                                "简介：${info?.desc}",
                                color = GM_SUB,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                HeadContent()
            },
            key = "head"
        )
        lazyColumn.item(
            content = {
                @Composable
                fun AnnouncementContent() {
                    // Announcement editing is open to the owner flag or to a viewer whose myRole
                    // is 2. For example, a viewer with myRole 0 who is not the owner gets a
                    // disabled row with no arrow.
                    val canAnnounce = isOwner || (info?.myRole == 2)
                    // The row shows the announcement, the placeholder when it is blank, or an
                    // empty string when the group is null; the arrow suffix appears only for those
                    // allowed to edit.
                    GMActionRow(
                        "群公告",
                        info?.announcement?.ifBlank { "未设置" } ?: "",
                        if (canAnnounce) " ›" else "",
                        enabled = canAnnounce,
                        onClick = {
                            if (canAnnounce) {
                                // This seeds the draft the same way as the name editor, then
                                // selects mode 2. The surrounding canAnnounce check makes the
                                // callback inert on its own, independent of how the row treats
                                // enabled.
                                draft.value = info?.announcement ?: ""
                                editing.value = 2
                            }
                        }
                    )
                }
                AnnouncementContent()
            },
            key = "ann"
        )
        // The whole settings section, header plus toggles, is emitted only for managers; otherwise
        // the list goes straight from the announcement to the members.
        if (canEdit) {
            lazyColumn.item(
                content = {
                    SectionTitle("群设置")
                },
                key = "seth"
            )
            // Each Triple holds a setting key, a title and a subtitle, and an empty subtitle is
            // passed as is. The key also serves as the lazy item key, so the five keys must stay
            // distinct.
            val rows = listOf(
                Triple("mute_all", "全体禁言", "开启后只有群主/管理员能发言"),
                Triple("allow_invite", "允许群内邀请好友", "关闭后只有群主/管理员能拉人"),
                Triple("allow_addfriend", "允许群内加好友", ""),
                Triple("show_members", "普通成员可见全部成员", "关闭后普通成员只能看到管理员"),
                Triple("allow_card", "允许发好友名片", "")
            )
            // The MutableState holder is passed instead of the gi snapshot, giving
            // ManageItemContent the current value rather than the one captured when invoke ran.
            val infoState = this.info
            // Inside itemContent, this is the LazyItemScope, forwarded along with the row index;
            // ManageItemContent is called as an extension on the rows list itself.
            lazyColumn.items(
                key = { index -> rows[index].first },
                count = rows.size,
                itemContent = { index ->
                    rows.ManageItemContent(
                        st,
                        scope,
                        infoState,
                        gid,
                        ctx,
                        busy,
                        this,
                        index
                    )
                }
            )
        }
        lazyColumn.item(
            content = {
                @Composable
                fun MembersHeaderContent() {
                    // The count comes from the group's members field, not members.value.size, so
                    // it can differ from the rows listed below; a null group shows 0.
                    SectionTitle("群成员 ${info?.members ?: 0}")

                    // The invite row is shown to every viewer regardless of canManage, and tapping
                    // it only sets the invite flag.
                    GMActionRow("邀请新成员", onClick = object : Function0<Unit> {
                        override fun invoke() {
                            inviteOpen.value = true
                        }
                    })
                }
                MembersHeaderContent()
            },
            key = "memh"
        )
        // The list is read once so that key, count and itemContent all index the same list. Member
        // ids become lazy keys, and Compose rejects duplicate keys, so ids must be unique within
        // the list.
        val snapshot: List<Member> = members.value
        val infoState = this.info
        // A row is tappable only for managers, never for the current user, and only when the
        // target's role is below 1 or the viewer's live myRole is 1. For example, a viewer with
        // myRole 2 sees an admin row (role 2) as inert but an ordinary row (role 0) as tappable. A
        // tap writes that member into memberAction through a handler remembered per member.
        lazyColumn.items(
            key = { index -> snapshot[index].id },
            count = snapshot.size,
            itemContent = { index ->
                val member = snapshot[index]
                // The owner may manage admins; others only ordinary members, never themselves
                val canHit = canEdit && member.id != Api.myId &&
                    (member.role < 1 || infoState.value?.myRole == 1)
                val selectMember = remember(member) { { memberAction.value = member } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(GM_CARD)
                        .clickable(enabled = canHit, onClick = selectMember)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarBox(member.name, member.avatar, false, member.online, 38)
                    Spacer(Modifier.width(10.dp))
                    // Blank names fall back to a generic label. weight(1f) lets the name take the
                    // free width and ellipsize before the badge and arrow.
                    Text(
                        member.name.ifBlank { "成员" },
                        fontSize = 15.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    // Role 1 gets the owner badge and role 2 the admin badge; any other role shows
                    // no badge.
                    when (member.role) {
                        1 -> Text(
                            "群主",
                            color = Color(0xFFF59E0B),
                            fontSize = 11.sp,
                            modifier = Modifier
                                .background(Color(0x1AF59E0B), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )

                        2 -> Text(
                            "管理员",
                            color = GM_BLUE,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .background(Color(0x1A3B7BF6), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                    // The arrow appears on exactly the rows whose tap is enabled.
                    if (canHit) {
                        Spacer(Modifier.width(6.dp))
                        Text("›", color = GM_SUB, fontSize = 18.sp)
                    }
                }
                HorizontalDivider(
                    Modifier.padding(start = 62.dp),
                    color = Color(0xFFF3F3F3)
                )
            }
        )
        // In the bottom card, the owner flag shows disband and everyone else sees leave. Both rows
        // only raise a confirmation flag, so this tap alone does not change the group.
        lazyColumn.item(
            content = {
                @Composable
                fun OpsContent() {
                    Column(
                        Modifier
                            .padding(12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(GM_CARD)
                    ) {
                        if (isOwner) {
                            GMActionRow(
                                text = "解散群聊",
                                color = Color(0xFFF5222D),
                                onClick = object : Function0<Unit> {
                                    override fun invoke() {
                                        confirmDisband.value = true
                                    }
                                })
                        } else {
                            GMActionRow(
                                text = "退出群聊",
                                color = Color(0xFFF5222D),
                                onClick = object : Function0<Unit> {
                                    override fun invoke() {
                                        confirmLeave.value = true
                                    }
                                })
                        }
                    }
                }
                OpsContent()
            },
            key = "ops"
        )
    }
}
