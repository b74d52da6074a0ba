package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo
import kotlinx.coroutines.CoroutineScope

internal class BlacklistAndIgnore(private val todo: Todo, private val blockTarget: MutableState<Todo?>, private val scope: CoroutineScope) : () -> Unit {
    override fun invoke() {
        Core.settings.addToBlacklist(todo.chat)
        blockTarget.value = null
        finish(scope, todo, "ignored")
    }
}
