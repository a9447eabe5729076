/*
 * Adapts five Compose states to loadAll by handing it one setter lambda per state.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

/**
 * loadAll writes the loading flag, error text, friends, groups and requests straight into the
 * caller's states; it must run inside a coroutine.
 */
suspend fun loadAllInitial(
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    friends: MutableState<List<Friend>>,
    groups: MutableState<List<Group>>,
    reqs: MutableState<List<FriendReq>>,
) = loadAll({ loading.value = it }, { err.value = it }, { friends.value = it }, { groups.value = it }, { reqs.value = it })
