/*
 * Draws the schedule home screen, which switches on an integer mode between the overview
 * composable and a calendar view. The calendar view is a header, then a month grid or week strip,
 * then a scrolling list of the selected day's events. Calendar state (selected day, first day of
 * the shown month, month/week flag) is kept as epoch-day longs in saveable state. The 42-day grid
 * range derived from the shown month drives a LaunchedEffect that reloads events, undated events,
 * the pending count and key presence on IO whenever Core.revision or the month changes. Loaded
 * events are grouped by local date to feed the dot counts in both MonthGrid and WeekStrip, and are
 * filtered by the selected day for the list. Tapping a row opens the event; its menu button sets
 * actionTarget, which opens a dialog whose buttons clear it and launch the chosen change on IO.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Status
import com.gartavan.secretary.util.TimeUtil
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * 「日程」主屏。两套视图切换：
 *   · 总览 —— [OverviewScreen]，点卡片转发到 [onOpenEvent]。
 *   · 日历 —— 月 ↔ 周：用日历网格看哪天有日程，点任一天（含今天）看该天的日程清单。
 *
 * 默认显示月；点月标题旁的展开/收回在月/周间切换。月控件不随纵向滚动整块滚走——只有逐条日程列表在
 * [LazyColumn] 里滚动。月格每天下方画小圆点标「有几条日程」（最多 3 个），选中/今天高亮。
 */
@Composable
fun TodayScreen(onOpenEvent: (Long) -> Unit, onOpenInbox: () -> Unit, onOpenSettings: () -> Unit) {
    // Because of the early return below, the calendar's states are not composed while the overview
    // shows, so coming back with mode = 0 builds them afresh from today and reruns the load
    // effect.
    val mode = rememberSaveable(init = ModeStateFactory)   // 0 日历 / 1 总览
    if (mode.intValue == 1) {
        // The trailing lambda is the only way back from the overview; it sets mode to 0.
        OverviewScreen(onOpenEvent) { mode.intValue = 0 }; return
    }
    // 日历。selectedEpoch = 当前选中日，monthEpoch = 当前展示月的首日，expanded = 月/周。
    val today = remember { LocalDate.now() }
    // Dates are stored as epoch-day counts and turned back into LocalDate with ofEpochDay on every
    // recomposition.
    var selectedEpoch by rememberSaveable { mutableLongStateOf(today.toEpochDay()) }
    // Every write to monthEpoch goes through withDayOfMonth(1), so it always names the first day
    // of a month, which gridStart relies on.
    var monthEpoch by rememberSaveable { mutableLongStateOf(today.withDayOfMonth(1).toEpochDay()) }
    var expanded by rememberSaveable { mutableStateOf(true) }                          // true=月，false=周

    val selectedDate = LocalDate.ofEpochDay(selectedEpoch)
    val shownMonth = LocalDate.ofEpochDay(monthEpoch)
    // 月格 6×7：周一为首日，格始=当月首日所在周的周一，格止=格始+41
    val gridStart = remember(monthEpoch) {
        val d = LocalDate.ofEpochDay(monthEpoch)
        // dayOfWeek.value runs from Monday = 1 to Sunday = 7. If the first of the month is a
        // Wednesday (3), two days are subtracted to reach Monday. A month starting on Monday
        // subtracts nothing.
        d.minusDays((d.dayOfWeek.value - 1).toLong())
    }
    // 42 cells in 6 rows always cover the month: even a 31-day month starting on Sunday uses
    // offset 6 + 31 = 37 cells.
    val gridEnd = gridStart.plusDays(41)

    // Any new revision value restarts the load effect below, so writes elsewhere in Core show up
    // here.
    val revision by Core.revision.collectAsState()
    // Empty until the first load finishes; undated and pendingTotal follow the same rule.
    var rangeEvents by remember { mutableStateOf<List<Event>>(emptyList()) }
    var undated by remember { mutableStateOf<List<Event>>(emptyList()) }
    val pendingTotal = remember { mutableStateOf(0) }
    // Starting at true keeps the key prompt hidden until the load reports that no key is set.
    var hasKey by remember { mutableStateOf(true) }
    // A non-null value shows the action dialog at the end of this function. Every dialog path sets
    // it back to null.
    var actionTarget by remember { mutableStateOf<Event?>(null) }   // 点了谁弹窗
    val scope = rememberCoroutineScope()

    // 加载日历格范围内的事件；revision 或所示月份变化时重新加载，读取放在 IO
    LaunchedEffect(revision, monthEpoch) {
        // The query bounds run from the first grid cell to the last, including the faded days
        // outside the month.
        val start = TimeUtil.startOfDay(gridStart)
        val end = TimeUtil.endOfDay(gridEnd)
        // All four reads run in one IO block, so the four state writes below happen together back
        // on the composition's thread.
        val data = withContext(Dispatchers.IO) { todayCalendarData(start, end) }
        rangeEvents = data.events
        undated = data.undated
        pendingTotal.value = data.pendingCount
        hasKey = data.hasKey
    }

    // rangeEvents → 按本地日期分组（描点用）
    val byDay = remember(rangeEvents) {
        // Events with startAt <= 0 get no dots. Each event is counted only under the local date it
        // starts on, even if it spans several days.
        rangeEvents.filter { it.startAt > 0 }
            .groupBy { TimeUtil.toLocalDate(it.startAt) }
    }
    // 选中日的清单
    val selStart = TimeUtil.startOfDay(selectedDate); val selEnd = TimeUtil.endOfDay(selectedDate)
    // The range is half-open, so an event starting exactly at selEnd is not listed, and events
    // that began on an earlier day are not listed either. Boolean keys sort false before true, so
    // entries with startAt <= 0 come first, ordered by createdAt, and the rest follow by startAt.
    val dayEvents = rangeEvents.filter { it.startAt in selStart until selEnd }
        .sortedWith(compareBy({ it.startAt > 0 }, { if (it.startAt > 0) it.startAt else it.createdAt }))

    // The header and grid or strip take their natural height, and the LazyColumn's weight(1f) gets
    // the remaining height. Only the list scrolls.
    Column(Modifier.fillMaxSize()) {
        // —————— 头：月标题 + 前/今/后 ——————
        // Moving a month also selects its first day, so the selected day (and the week strip that
        // follows it) stays inside the loaded grid range.
        MonthHeader(
            month = shownMonth,
            onPrev = { monthEpoch = shownMonth.minusMonths(1).withDayOfMonth(1).toEpochDay(); selectedEpoch = monthEpoch },
            onNext = { monthEpoch = shownMonth.plusMonths(1).withDayOfMonth(1).toEpochDay(); selectedEpoch = monthEpoch },
            onToday = {
                selectedEpoch = today.toEpochDay(); monthEpoch = today.withDayOfMonth(1).toEpochDay()
            }, expanded = expanded, onToggle = { expanded = !expanded },
        )
        // Both branches read the same byDay map; only the layout differs.
        if (expanded) {   // —— 月格 ——
            MonthWeekdayHeader()
            // Tapping a faded day outside the month also moves monthEpoch. For example, tapping
            // March 31 in April's grid switches to March and triggers a reload.
            MonthGrid(
                gridStart = gridStart, month = shownMonth, today = today,
                selected = selectedDate, counts = byDay,
                onSelect = {
                    selectedEpoch = it.toEpochDay()
                    if (it.year != shownMonth.year || it.monthValue != shownMonth.monthValue)
                        monthEpoch = it.withDayOfMonth(1).toEpochDay()
                },
            )
        } else {
            // 周：选中日所在周的周一起 7 天
            val weekStart = selectedDate.minusDays((selectedDate.dayOfWeek.value - 1).toLong())
            // Here onSelect changes only the selected day. The shown week follows selectedDate,
            // not monthEpoch.
            WeekStrip(
                weekStart = weekStart, today = today, selected = selectedDate,
                counts = byDay, onSelect = { selectedEpoch = it.toEpochDay() },
            )
        }
        // —————— 逐条日程 ——————
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Always the first row; its callback switches to the overview by setting mode = 1.
            item {
                TodayDayItem(selectedDate, dayEvents, mode)
            }
            // Shown only after a load found that no API key is set.
            if (!hasKey) {
                item {
                    ApiKeyPrompt(onOpenSettings)
                }
            }
            // 未排日期的事件（不画进格子，只在选中今天时列出）
            if (selectedDate == today && undated.isNotEmpty()) {
                // Undated events are listed only while today is selected, never for other days.
                item {
                    UndatedHeader()
                }
                // LazyColumn keys must be unique across all items, and these share the id key
                // space with dayEvents below.
                items(undated, key = { it.id }) { e ->
                    EventCard(e, { onOpenEvent(e.id) }, { actionTarget = e })
                }
            }
            // With no events that day, a single hint row stands in for the list.
            if (dayEvents.isEmpty()) {
                item {
                    EmptyDayHint()
                }
            } else {
                items(dayEvents, key = { it.id }) { e ->
                    EventCard(e, { onOpenEvent(e.id) }, { actionTarget = e })
                }
            }
            // 待审数量入口
            if (pendingTotal.value > 0) {
                // The banner appears only when the pending count is positive.
                item {
                    PendingInboxItem(onOpenInbox, pendingTotal)
                }
            }
        }
    }
    // —— 日历视图的「动作菜单」 ——
    actionTarget?.let { e ->
        AlertDialog(
            onDismissRequest = { actionTarget = null },
            title = { Text(e.title) },
            text = { Text("要对这条日程做什么？") },
            confirmButton = {
                TextButton({
                    // The target is cleared first so the dialog closes at once. The status change
                    // then runs on IO in this composable's scope, and Core.changed() reloads the list.
                    actionTarget = null
                    scope.launch { withContext(Dispatchers.IO) { Core.events.setStatus(e.id, Status.CONFIRMED) }; Core.changed() }
                }) { Text("确认") }
            },
            dismissButton = {
                Row {
                    // The dismiss slot holds two actions in a row: cancel the event or delete it.
                    TextButton({
                        actionTarget = null
                        // Like confirm, this closes the dialog before the IO call starts.
                        scope.launch { withContext(Dispatchers.IO) { Core.events.setStatus(e.id, Status.CANCELLED) }; Core.changed() }
                    }) {
                        Text("取消日程")
                    }
                    TextButton({
                        actionTarget = null
                        // Deletion also goes through Core.changed() to remove the row from the list.
                        scope.launch { withContext(Dispatchers.IO) { Core.events.delete(e.id) }; Core.changed() }
                    }) {
                        Text("删除")
                    }
                }
            },
        )
    }
}

/**
 * Stateless: every change goes back through the callbacks, and the header never edits dates
 * itself.
 */
@Composable
private fun MonthHeader(
    month: LocalDate,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrev) {
            Icon(Icons.Outlined.ChevronLeft, "上个月")
        }
        // weight(1f) lets the year-month title fill the space between the arrows and the
        // right-hand buttons, centred.
        Text(
            "${month.year}年${month.monthValue}月",
            Modifier.weight(1f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        IconButton(onClick = onNext) {
            Icon(Icons.Outlined.ChevronRight, "下个月")
        }
        TextButton(onClick = onToday) {
            Text("今天")
        }
        // The icon and its description show the action the tap will do: collapse while the month
        // grid is open, expand while the week strip shows.
        IconButton(onClick = onToggle) {
            Icon(
                if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                if (expanded) "收回" else "展开",
            )
        }
    }
}

@Composable
private fun MonthWeekdayHeader() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        // The labels start on Monday to match the Monday-based gridStart; reordering them means
        // changing that calculation too.
        listOf("一", "二", "三", "四", "五", "六", "日").forEach { label ->
            Text(
                label,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// 6×7 月格：当月外的日期淡显，每天下方最多 3 个圆点表示日程条数
@Composable
private fun MonthGrid(
    gridStart: LocalDate,
    month: LocalDate,
    today: LocalDate,
    selected: LocalDate,
    counts: Map<LocalDate, List<Event>>,
    onSelect: (LocalDate) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)) {
        // Always six rows, even when the month's last row holds only days from the next month.
        for (row in 0 until 6) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0 until 7) {
                    // Cell index is row * 7 + col. Row 2, column 3 is gridStart + 17 days.
                    val day = gridStart.plusDays((row * 7 + col).toLong())
                    // Compares year as well as month, so the same month in a neighbouring year is
                    // not mistaken for the shown one.
                    val inMonth = day.year == month.year && day.monthValue == month.monthValue
                    val isSelected = day == selected
                    val isToday = day == today
                    // Days with no entry in the map show no dots.
                    val count = counts[day]?.size ?: 0
                    Column(
                        Modifier.weight(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable { onSelect(day) }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(32.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // The selected fill wins over the today fill when both
                                        // apply.
                                        isSelected -> MaterialTheme.colorScheme.primary
                                        isToday -> MaterialTheme.colorScheme.primaryContainer
                                        else -> Color.Transparent
                                    }
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                day.dayOfMonth.toString(),
                                color = when {
                                    isSelected -> MaterialTheme.colorScheme.onPrimary
                                    // Faded out-of-month text overrides the today colour but not
                                    // the selected colour.
                                    !inMonth -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
                                    isToday -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = if (isToday || isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(Modifier.height(3.dp))
                        Row(Modifier.height(4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            // At most three dots are drawn; five events still show three.
                            val dots = if (count > 3) 3 else count
                            repeat(dots) {
                                Box(
                                    Modifier.size(4.dp)
                                        .clip(CircleShape)
                                        .background(
                                            if (isSelected) MaterialTheme.colorScheme.onPrimary
                                            else MaterialTheme.colorScheme.primary.copy(alpha = if (inMonth) 0.9f else 0.35f)
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// 周条：从 weekStart 起 7 天，每天下方最多 3 个圆点表示日程条数
@Composable
private fun WeekStrip(
    weekStart: LocalDate,
    today: LocalDate,
    selected: LocalDate,
    counts: Map<LocalDate, List<Event>>,
    onSelect: (LocalDate) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Seven consecutive days from weekStart. The caller passes a Monday, but any start date
        // works here.
        for (i in 0 until 7) {
            val day = weekStart.plusDays(i.toLong())
            val isSelected = day == selected
            val isToday = day == today
            val count = counts[day]?.size ?: 0
            Column(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onSelect(day) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // TimeUtil.weekdayShort supplies the day name, prefixed with 周.
                Text(
                    "周" + TimeUtil.weekdayShort(day),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(3.dp))
                Box(
                    Modifier.size(34.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                isSelected -> MaterialTheme.colorScheme.primary
                                isToday -> MaterialTheme.colorScheme.primaryContainer
                                else -> Color.Transparent
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        day.dayOfMonth.toString(),
                        color = when {
                            isSelected -> MaterialTheme.colorScheme.onPrimary
                            // Unlike the month grid, there is no out-of-month fading, because the
                            // strip has no month of its own.
                            isToday -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = if (isToday || isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                Spacer(Modifier.height(3.dp))
                Row(Modifier.height(4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The same three-dot cap as the month grid, written with minOf.
                    repeat(minOf(count, 3)) {
                        Box(
                            Modifier.size(4.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.onPrimary
                                    else MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
                                )
                        )
                    }
                }
            }
        }
    }
}

// Card shown when no API key is set; its button opens the settings.
@Composable
private fun ApiKeyPrompt(onOpenSettings: () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("未配置 API Key，AI 整理日程暂不可用", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onOpenSettings) { Text("去设置") }
        }
    }
}

@Composable
private fun UndatedHeader() {
    Text("待定时间", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun EmptyDayHint() {
    Text(
        "这天没有安排",
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}
