/*
 * Each call returns a separate observable int state that starts at zero.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object MinPriorityFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
