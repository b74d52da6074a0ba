/*
 * Switch callback for the unanswered private-chat reminder, writing the new value to the shared
 * state and then to Settings.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.core.Settings

internal class ReplyTodoChanged(
    private val s: Settings,
    private val replyTodoDelegate: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  override fun invoke(p0: Boolean): Unit {
      var value: Boolean
      value = p0
      replyTodoDelegate.value = value
      s.replyTodo = value
  }
}
