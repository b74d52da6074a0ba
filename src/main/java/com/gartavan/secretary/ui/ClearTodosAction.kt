package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

class ClearTodosAction(
    private val confirmClear: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmClear.value = "todos"
    }
}
