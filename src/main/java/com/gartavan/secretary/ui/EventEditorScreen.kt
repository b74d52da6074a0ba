/*
 * Full-screen editor for one event: id 0 makes a new (confirmed) event, any other id loads that
 * event. Title, date and time (yyyy-MM-dd / HH:mm as TimeUtil writes and reads them), all-day,
 * place, people, note, category, priority and its reason. 保存 writes through saveEvent, 删除 asks
 * first and deletes through DeleteEventClick; both then call Core.changed() and close.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Category
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.Priority
import com.gartavan.secretary.data.Status
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EventEditorScreen(id: Long, onClose: () -> Unit) {
    var base by remember { mutableStateOf<Event?>(null) }
    val title = remember { mutableStateOf("") }
    val date = remember { mutableStateOf(TimeUtil.dateInput(0)) }
    val time = remember { mutableStateOf("") }
    val allDay = remember { mutableStateOf(false) }
    val location = remember { mutableStateOf("") }
    val people = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(Category.OTHER) }
    val priority = remember { mutableIntStateOf(Priority.NORMAL) }
    val priorityReason = remember { mutableStateOf("") }
    val categoryMenu = remember(calculation = ExpandedStateFactory)
    val askDelete = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // An unknown id leaves the form empty, and saving then inserts a new event.
    LaunchedEffect(id) {
        if (id == 0L) return@LaunchedEffect
        val e = withContext(Dispatchers.IO) { Core.events.byId(id) } ?: return@LaunchedEffect
        base = e
        title.value = e.title; date.value = TimeUtil.dateInput(e.startAt)
        time.value = if (e.allDay) "" else TimeUtil.timeInput(e.startAt); allDay.value = e.allDay
        location.value = e.location; people.value = e.people; note.value = e.note
        category.value = e.category; priority.intValue = e.priority; priorityReason.value = e.priorityReason
    }

    fun save() {
        val start = TimeUtil.parseDateTime(date.value, if (allDay.value) "" else time.value)
        if (title.value.isBlank() || start == null) { error = "请填写标题，日期 yyyy-MM-dd，时间 HH:mm"; return }
        val b = base
        // A moved event keeps its length: endAt shifts with startAt.
        val ev = (b ?: Event(title = "", startAt = 0, status = Status.CONFIRMED)).copy(
            title = title.value.trim(), startAt = start, allDay = allDay.value,
            endAt = b?.endAt?.let { if (b.startAt > 0) it + start - b.startAt else it },
            location = location.value.trim(), people = people.value.trim(), note = note.value.trim(),
            category = category.value, priority = priority.intValue, priorityReason = priorityReason.value.trim(),
        )
        scope.launch {
            withContext(Dispatchers.IO) { saveEvent(b, ev) }
            Core.changed()
            onClose()
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "关闭") }
            Text(if (id == 0L) "新建日程" else "编辑日程", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (base != null) TextButton({ askDelete.value = true }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            TextButton(::save) { Text("保存") }
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(title, "标题")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Field(date, "日期 yyyy-MM-dd", Modifier.weight(1f))
                if (!allDay.value) Field(time, "时间 HH:mm", Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("全天", Modifier.weight(1f))
                Switch(allDay.value, { allDay.value = it })
            }
            Field(location, "地点")
            Field(people, "相关人")
            Field(note, "备注")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("类别", Modifier.weight(1f))
                Box {
                    OutlinedButton({ categoryMenu.value = true }) { Text(category.value) }
                    DropdownMenu(categoryMenu.value, CloseCategoryMenu(categoryMenu)) {
                        Category.all.forEach { c ->
                            DropdownMenuItem({ Text(c) }, { category.value = c; categoryMenu.value = false })
                        }
                    }
                }
            }
            Text("优先级")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Priority.all.forEach { p ->
                    FilterChip(priority.intValue == p, { priority.intValue = p }, { Text(Priority.label(p)) })
                }
            }
            OutlinedTextField(priorityReason.value, PriorityReasonSetter(priorityReason), Modifier.fillMaxWidth(),
                label = { Text("优先级理由") })
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    if (askDelete.value) {
        AlertDialog(
            onDismissRequest = DismissAskDelete(askDelete),
            title = { Text("删除这条日程？") },
            text = { Text("删除后不能恢复。") },
            confirmButton = { TextButton(DeleteEventClick(scope, askDelete, onClose, id)) { Text("确定删除") } },
            dismissButton = { TextButton(DismissAskDelete(askDelete)) { Text("取消") } },
        )
    }
}

// One text field bound to its state through DraftChangeHandler.
@Composable
private fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(state.value, DraftChangeHandler(state), modifier, label = { Text(label) })
}
