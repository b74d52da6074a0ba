package com.gartavan.secretary.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo
import kotlinx.coroutines.CoroutineScope

/** 回复列表 item 渲染 */
internal class ReplyItemContent(
    private val items: List<Todo>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val blockTarget: MutableState<Todo?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val t = items[index]
        val isPinned = Core.settings.isPinned(t.chat)
        ReplyCard(
            t = t,
            pinned = isPinned,
            onOpen = { openChat(scope, ctx, t) },
            onDone = { finish(scope, t, "done") },
            onIgnore = { finish(scope, t, "ignored") },
            onBlock = { blockTarget.value = t },
        )
    }
}
