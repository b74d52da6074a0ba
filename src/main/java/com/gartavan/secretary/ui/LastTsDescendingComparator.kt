package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Todo

// 先按前一个比较器排，同档再按最近消息时间倒序。

class LastTsDescendingComparator(private val previous: Comparator<Todo>) : Comparator<Todo> {

    override fun compare(a: Todo, b: Todo): Int {

        val byPrevious = previous.compare(a, b)

        if (byPrevious != 0) return byPrevious

        // Swapped operands give descending order.
        return b.lastTs.compareTo(a.lastTs)

    }

}
