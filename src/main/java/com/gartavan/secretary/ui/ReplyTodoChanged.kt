/*
 * Switch callback for the unanswered private-chat reminder, writing the new value to the shared
 * state and then to Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

internal class ReplyTodoChanged(
    private val s: Settings,
    private val replyTodo: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) {
      replyTodo.value = value
      s.replyTodo = value
  }
}
