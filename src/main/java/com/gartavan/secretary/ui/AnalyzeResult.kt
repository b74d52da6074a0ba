/*
 * Runs pending extraction and returns any thrown failure as a Result instead of propagating it.
 */
package com.gartavan.secretary.ui

import com.gartavan.secretary.ai.Extractor
import com.gartavan.secretary.core.Core

suspend fun analyzeResult(): Result<Extractor.Result> = runCatching {
    Core.extractor.processPending()
}
