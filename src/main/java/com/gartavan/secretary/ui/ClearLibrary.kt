/*
 * Suspending wrapper around Core.library.clearAll(), so callers must run it from a coroutine.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.core.Core

internal suspend fun ClearLibrary() {
    Core.library.clearAll()
}
