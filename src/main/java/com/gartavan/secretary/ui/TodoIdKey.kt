package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Todo

// 列表项的 key：取待办的 id。

object TodoIdKey : (Todo) -> Any? {
    override fun invoke(it: Todo): Any? {
        return it.id
    }

}
