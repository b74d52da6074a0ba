/*
 * Callback object that copies each reason string it receives into shared Compose state.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState

internal class PriorityReasonSetter(private val priorityReason: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(reason: String) {
        priorityReason.value = reason
    }
}
