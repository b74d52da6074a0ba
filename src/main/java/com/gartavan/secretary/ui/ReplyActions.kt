package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo

/** 已查看：标记 seen */
fun markSeen(t: Todo) {
    Core.todos.markSeen(t.id)
}

/** 完成 / 忽略：设置状态 */
fun setStatus(t: Todo, status: String) {
    Core.todos.setStatus(t.id, status)
}
