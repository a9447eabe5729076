package com.cyvolin.chat

// Joins ChatScreen.kt once Msg has videoUri (after issue 4).
/** 发视频：复制到缓存取时长，uploadFile 后发 msg_type 4，最后删缓存。 */
internal fun sendVideo(ctx: Context, scope: CoroutineScope, conv: Conv, msgs: MutableState<List<Msg>>, listState: LazyListState, pendingUris: SnapshotStateMap<Long, Uri>, uri: Uri) {
    val id = addPending(msgs, listState, scope, conv, 4, "")
    pendingUris[id] = uri
    scope.launch {
        val info = sendVideoInfo(ctx, uri)
        if (info == null) { updateMsg(msgs, id, SendVideoResetMsg1); return@launch }
        val up = runCatching { Api.uploadFile(info.first, ctx.contentResolver.getType(uri) ?: "video/mp4") }.getOrNull()
        if (up == null) updateMsg(msgs, id, SendVideoResetMsg2)
        else {
            updateMsg(msgs, id, SendVideoSetUp(up, info))
            val r = Api.sendMsg(conv.chatType, conv.peerId, 4, up.first, caption = info.second.toString())
            updateMsg(msgs, id, if (r == null) SendVideoResetMsg3 else SendVideoServerMsg(r))
        }
        sendVideoDeleteFile(info)
    }
}

