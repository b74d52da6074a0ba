/*
 * Wraps analyzeInbox as a no-argument function object, so it can be passed wherever a click
 * callback is expected.
 */
package com.gartavan.secretary.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnalyzeAction(private val scope: CoroutineScope,
                            private val analyzingState: MutableState<Boolean>,
                            private val noteState: MutableState<String?>) : () -> Unit {
    /**
     * Every call forwards the same scope and state holders captured at construction.
     */
    override fun invoke() = analyzeInbox(scope, analyzingState, noteState)
}
