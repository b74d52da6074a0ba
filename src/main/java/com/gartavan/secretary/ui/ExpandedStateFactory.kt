/*
 * Factory that returns a new Compose state holding false, so each caller gets its own holder.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ExpandedStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
