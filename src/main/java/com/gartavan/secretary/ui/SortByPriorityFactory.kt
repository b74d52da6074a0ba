/*
 * Each call returns a separate observable Boolean state that starts as false.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SortByPriorityFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
