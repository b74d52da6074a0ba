package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Todo

// 置顶的聊天排在最前。

class PinnedFirstComparator : Comparator<Todo> {

    override fun compare(a: Todo, b: Todo): Int {

        val pa = Core.settings.isPinned(a.chat)

        val pb = Core.settings.isPinned(b.chat)

        // Operands are reversed because Boolean false sorts before true, so pinned comes first.
        return pb.compareTo(pa)

    }

}
