/*
 * Fills a lazy list from already filtered data: conversation rows first, then a header and rows
 * for matching friends, a message naming the query when both are empty, and always a trailing
 * spacer. An instance is itself the list-content lambda, so it can be passed wherever a
 * LazyListScope block is expected.
 */
package com.cyvolin.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ConvListContent(
  val shownConvs: List<Conv>,
  val matchFriends: List<Friend>,
  val onOpen: (Conv) -> Unit,
  val sheetFor: MutableState<Conv?>,
  val convs: MutableState<List<Conv>>,
  val q: String,
) : (LazyListScope) -> Unit {
  override fun invoke(lazyListScope: LazyListScope) {
    if (shownConvs.isNotEmpty()) {
      val convKey = ConvKey
      // When ConvKey is null the rows get no explicit key, so Compose keys them by position;
      // ConvKeyAt and ConvContentTypeAt map each index into shownConvs.
      lazyListScope.items(
        count = shownConvs.size,
        key = if (convKey != null) ConvKeyAt(convKey, shownConvs) else null,
        contentType = ConvContentTypeAt(ConvContentType, shownConvs),
        itemContent = ConvItemContent(shownConvs, onOpen, sheetFor),
      )
    }
    if (matchFriends.isNotEmpty()) {
      lazyListScope.item { FriendsHeader() }
      val friendKey = FriendKey
      val key = if (friendKey == null) null else ({ i: Int -> friendKey.invoke(matchFriends[i]) })
      lazyListScope.items(count = matchFriends.size, key = key, contentType = { i: Int -> FriendContentType.invoke(matchFriends[i]) }, itemContent = { i: Int ->
        val f = matchFriends[i]
        val action = remember(f, onOpen) { FriendRowOpen(onOpen, f, convs) }
        FriendRow(f, action)
        HorizontalDivider(modifier = Modifier.padding(start = 72.dp), thickness = 0.5.dp, color = LINE)
      })
    }
    // Placeholder shown when neither conversations nor friends match the query
    if (shownConvs.isEmpty() && matchFriends.isEmpty()) {
      lazyListScope.item { EmptyConvsMessage(q) }
    }
    lazyListScope.item { ConvListSpacer() }
  }
}
