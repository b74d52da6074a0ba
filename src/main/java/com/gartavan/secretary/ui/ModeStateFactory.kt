/*
 * Factory that returns a new Compose int state starting at zero, a separate holder on each call.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object ModeStateFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
