package com.cyvolin.chat

import androidx.compose.runtime.MutableState

// Keeps the current groups when the request fails.
private suspend fun loadGroups(groups: MutableState<List<Group>>) {
    // runCatching also catches CancellationException, so cancelling leaves the old list too.
    groups.value = runCatching { Api.groups() }.getOrDefault(groups.value)
}
