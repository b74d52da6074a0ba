package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import com.gartavan.secretary.data.Todo

internal class ClearBlockTarget(private val blockTarget: MutableState<Todo?>) : () -> Unit {
    override fun invoke() {
        blockTarget.value = null
    }
}
