package com.cyvolin.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Request notification permission (Android 13+)
 */
fun requestNotificationPermission(activity: android.app.Activity) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
    // request entirely.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        // A request is made only while the permission is not yet granted, so repeated calls do
        // nothing once the user allows it.
        val checkResult = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission)
        if (checkResult != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The result comes back to the activity's onRequestPermissionsResult tagged with 101,
            // so any handler must match this code.
            activity.requestPermissions(arrayOf(permission), 101)
        }
    }
}

// ── THEME COLOR ACCESSORS ──────────────────────────────────────────────

@Composable fun getCBG(): Color = if (dm) DBG else LBG

@Composable fun getCBG2(): Color = if (dm) DBG2 else LBG2

@Composable fun getCARD(): Color = if (dm) DCARD else LCARD

@Composable fun getCCARD2(): Color = if (dm) DCARD2 else LCARD2

@Composable fun getCBORD(): Color = if (dm) DBORD else LBORD

@Composable fun getCPRI(): Color = if (dm) DPRI else LPRI

@Composable fun getCPLT(): Color = if (dm) DPLT else LPLT

@Composable fun getCTXT(): androidx.compose.ui.graphics.Color = if (darkTheme) Color.White else Color(0xFF08090A)

@Composable fun getCSUB(): androidx.compose.ui.graphics.Color = if (darkTheme) Color(0xFFB2B6BC) else Color(0xFF414751)

// ── CONTACT/GROUP ROW COMPONENTS ──────────────────────────────────────────────────────

@Composable
fun FriendRow(friend: Friend, rb: Boolean, onDel: () -> Unit, onClick: () -> Unit) {
    val bg = getCARD()
    // A code missing from presenceMap counts as offline.
    val online = presenceMap.getOrDefault(friend.code, false)
    Column (
        modifier = Modifier.fillMaxWidth().background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // rb decides the row mode: when true the whole row is clickable and has no delete button,
        // and when false only the delete button reacts.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (rb) Modifier.clickable(onClick = onClick)
                    else Modifier
                )
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarBox(friend.name, friend.avatar, false, online, 40)
            Spacer(Modifier.width(12.dp))
            // weight(1f) fills the remaining width so the delete button stays at the end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The trailing " >" shows the row can be opened, matching the clickable mode.
                Text(
                    text = if (rb) "${friend.name} >" else friend.name,
                    color = getCTXT(),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "#${friend.code}",
                    color = getCSUB(),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            if (!rb) {
                TextButton(onClick = onDel) {
                    Text("删除", color = getCPRI(), fontSize = 12.sp)
                }
            }
        }
        Divider()
    }
}

@Composable
fun GroupRow(group: Group, onClick: () -> Unit) {
    val bg = getCARD()
    Column(
        modifier = Modifier.fillMaxWidth().background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AvatarBox(group.name, group.avatar, true, false, 42)
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = group.name,
                    color = getCTXT(),
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    // Any positive role other than owner (1) is shown as admin
                    text = "${group.memberCount} 人" + when {
                        // With memberCount 5, role 0 gives "5 人", role 1 gives "5 人 · 群主", and
                        // role 3 gives "5 人 · 管理".
                        group.role <= 0 -> ""
                        group.role == 1 -> " · 群主"
                        else -> " · 管理"
                    },
                    color = getCSUB(),
                    fontSize = 12.sp
                )
            }
        }
        Divider()
    }
}

/**
 * This shares the material3 name, so an unqualified Divider() in this package calls this themed
 * one.
 */
@Composable fun Divider() = androidx.compose.material3.Divider(thickness = 1.dp, color = if (darkTheme) Color(0xFF27282D) else Color(0xFFEFEFEF))
