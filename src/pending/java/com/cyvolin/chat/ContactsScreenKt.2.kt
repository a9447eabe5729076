package com.cyvolin.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Loads friends, groups and requests one after another; only a friends failure is reported.
private suspend fun loadAll(
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    friends: MutableState<List<Friend>>,
    groups: MutableState<List<Group>>,
    requests: MutableState<List<FriendReq>>
) {
    loading.value = true
    // Cleared first so an error from an earlier load does not outlive a successful retry.
    err.value = ""
    // On failure the old friends list stays and only the message is set.
    try { friends.value = Api.friends() } catch (e: Exception) {
        err.value = "好友加载失败：" + (e.message ?: "")
    }
    // Failures here are silently dropped, so groups and requests keep their previous values.
    try { groups.value = Api.groups() } catch (_: Exception) {}
    try { requests.value = Api.requests() } catch (_: Exception) {}
    loading.value = false
}

@Composable
private fun SectionTitle(t: String) {
    Text(
        t, color = CSUB, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, bottom = 4.dp)
    )
}
