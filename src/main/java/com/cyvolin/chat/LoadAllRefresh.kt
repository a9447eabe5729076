/*
 * Wires five Compose states into loadAll through setter lambdas, exactly as loadAllInitial does.
 */
package com.cyvolin.chat

import androidx.compose.runtime.MutableState

/**
 * Any recomposition that follows comes from loadAll writing these states, not from a return value.
 */
suspend fun loadAllRefresh(
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    friends: MutableState<List<Friend>>,
    groups: MutableState<List<Group>>,
    reqs: MutableState<List<FriendReq>>,
) = loadAll({ loading.value = it }, { err.value = it }, { friends.value = it }, { groups.value = it }, { reqs.value = it })
