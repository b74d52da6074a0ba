package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo

// 取待回复列表，上限 100 条。

internal suspend fun loadTodos(): List<Todo> = Core.todos.open(100)
