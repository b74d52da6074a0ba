/*
 * Draws the header row for the selected day inside a lazy list, with the date on the left and the
 * event count plus an overview button on the right. The composable uses only the list's size.
 * Tapping the button writes the shared mode state, so the caller that owns modeState decides what
 * mode 1 shows.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.data.Event
import com.gartavan.secretary.util.TimeUtil

import java.time.LocalDate

@Composable
internal fun LazyItemScope.TodayDayItem(selected: LocalDate, dayEvents: List<Event>, modeState: MutableIntState) {
    // The full width lets SpaceBetween push the date and the right-hand group to opposite edges.
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        // Month and day are plain ints and are not zero-padded, so monthValue 3 and dayOfMonth 5
        // give "3月5日".
        Text(
            text = "${selected.monthValue}月${selected.dayOfMonth}日 周${TimeUtil.weekdayShort(selected)}",
            style = MaterialTheme.typography.titleMedium,
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // An empty list shows the fixed "无安排" text. Otherwise the size is shown, so 3 events
            // give "3 个安排".
            Text(
                text = (if (dayEvents.isEmpty()) "无安排" else "${dayEvents.size} 个安排"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button only ever sets the value to 1, so repeated taps do not toggle it back.
            TextButton(onClick = { modeState.intValue = 1 }) {
                // The icon has no content description, so only the button's text label describes
                // the action.
                Icon(Icons.Filled.Schedule, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.size(4.dp))
                Text("总览")
            }
        }
    }
}
