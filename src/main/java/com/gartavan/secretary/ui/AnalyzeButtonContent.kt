/*
 * Draws the analyze button's label, showing a small spinner before the text while analyzingState
 * is true.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.AnalyzeButtonContent(analyzingState: MutableState<Boolean>) {
    // Reading analyzingState.value here makes this composable recompose whenever the flag changes.
    if (analyzingState.value) {
        CircularProgressIndicator(
            Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp
        )
        // The 8dp spacer keeps the spinner apart from the text that RowScope places beside it.
        Spacer(Modifier.size(8.dp))
    }
    // The label reads the same flag, so the spinner and the text always switch together.
    Text(if (analyzingState.value) "分析中…" else "立即分析新消息")
}
