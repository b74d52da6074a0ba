/*
 * Binds one event and scope into a no-argument callback that calls confirm.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.data.Event

import kotlinx.coroutines.CoroutineScope

private class ConfirmEventAction(
    val scope: CoroutineScope,
    val event: Event,
) : Function0<Unit> {
    override fun invoke() {
        confirm(scope, event)
    }
}
