/*
 * AppRoot is the app's top-level screen. It shows either a full-screen overlay (event editor or
 * settings) or a five-tab scaffold, and the tab index, overlay and badge counts are the state that
 * everything switches on. Each time Core.revision emits a new value, the badge counts are reloaded
 * off the main thread. The back key unwinds the overlay first, then the tab, then needs a second
 * press to exit. A first-run dialog is drawn over whichever screen is showing until
 * Core.settings.onboarded is set.
 */
package com.gartavan.secretary.ui

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.util.TimeUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot() {
    // The tab index survives activity recreation through rememberSaveable, but the overlay uses
    // plain remember, so recreation drops back to the tab view.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var overlay by remember { mutableStateOf<Overlay>(Overlay.None) }
    // rev is read only as the LaunchedEffect key below, so every new revision triggers a fresh
    // badge count.
    val rev by Core.revision.collectAsState()

    // 底部标签角标：待回复 / 待确认 / 消息（后台刷新）
    var replyCount by remember { mutableIntStateOf(0) }
    // All counts start at 0, so no badge shows until the first load finishes.
    var inboxCount by remember { mutableIntStateOf(0) }
    var msgCount by remember { mutableIntStateOf(0) }
    // 返回键：二级页/模态先收回；在今日首页≤2 秒双击确认退出；其它标签回首页
    val ctx = LocalContext.current
    // This holds the time of the last back press on the first tab. At 0 the first press always
    // reaches the toast branch, because now - 0 is far above 2000.
    var backAt by remember { mutableLongStateOf(0L) }
    BackHandler {
        val now = System.currentTimeMillis()
        when {
            // Branch order sets the unwind sequence: close the overlay, then return to tab 0, and
            // only then consider exiting.
            overlay != Overlay.None -> overlay = Overlay.None
            tab != 0 -> tab = 0
            // Example: a press at 10000 ms stores backAt. A press at 11500 ms gives 1500 ≤ 2000
            // and finishes. A press at 12500 ms gives 2500, so it toasts again and restarts the
            // window. If the context is not an Activity, nothing happens.
            now - backAt <= 2000 -> (ctx as? Activity)?.finish()
            else -> {
                backAt = now
                Toast.makeText(ctx, "再按一次退出", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Compose cancels the running block when rev changes, so counts from an outdated load are
    // never written back.
    LaunchedEffect(rev) {
        // All three queries run together on the IO dispatcher, and the state writes below happen
        // after switching back.
        val counts = withContext(Dispatchers.IO) {
            Triple(Core.events.pendingCount(), Core.messages.countToday(TimeUtil.startOfToday()), Core.todos.countOpen())
        }
        inboxCount = counts.first
        msgCount = counts.second
        replyCount = counts.third
    }

    // Binding the overlay to o lets the Editor branch read its id. Overlays replace the whole
    // scaffold, so the bars and FAB are hidden under them.
    when (val o = overlay) {
        is Overlay.Editor -> EventEditorScreen(o.id) { overlay = Overlay.None }
        Overlay.Settings -> SettingsScreen { overlay = Overlay.None }
        Overlay.None -> {
            // Titles are indexed by tab, so this order must match the indices in items and the
            // when that picks the screen.
            val tabs = listOf("日程", "待回复", "待确认", "消息", "问答")
            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                topBar = {
                    TopAppBar(
                        title = {
                            Text(tabs[tab], style = MaterialTheme.typography.headlineMedium)
                        },
                        actions = {
                            IconButton(onClick = { overlay = Overlay.Settings }) {
                                Icon(Icons.Filled.Settings, contentDescription = "设置")
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                    )
                },
                bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                        // Each triple is index, label and icon. The index is what gets stored in
                        // tab and compared for the selected state.
                        val items = listOf(
                            Triple(0, "日程", Icons.Filled.DateRange),
                            Triple(1, "待回复", Icons.AutoMirrored.Filled.Send),
                            Triple(2, "待确认", Icons.Filled.CheckCircle),
                            Triple(3, "消息", Icons.AutoMirrored.Filled.List),
                            Triple(4, "问答", Icons.AutoMirrored.Filled.Chat),
                        )
                        items.forEach { (idx, label, icon) ->
                            val count = when (idx) {
                                // Only tabs 1–3 carry badges, and the schedule and Q&A tabs always
                                // get 0.
                                1 -> replyCount; 2 -> inboxCount; 3 -> msgCount; else -> 0
                            }
                            NavigationBarItem(
                                selected = tab == idx,
                                onClick = { tab = idx },
                                icon = {
                                    if (count > 0) {
                                        // Counts above 99 are capped: 150 shows "99+", while 99
                                        // shows "99".
                                        BadgedBox(badge = { Badge { Text(if (count > 99) "99+" else "$count") } }) {
                                            Icon(icon, contentDescription = label)
                                        }
                                    } else Icon(icon, contentDescription = label)
                                },
                                label = { Text(label, fontSize = 10.sp) },
                            )
                        }
                    }
                },
                floatingActionButton = {
                    if (tab == 0) { // 仅日程页显示添加按钮
                        // The button appears only on tab 0 and opens the editor with id 0.
                        FloatingActionButton(
                            onClick = { overlay = Overlay.Editor(0) },
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ) { Icon(Icons.Filled.Add, contentDescription = "新建日程") }
                    }
                },
            ) { pad ->
                Box(Modifier.padding(pad)) {
                    // Tab 4 and any other value fall to the else branch and show the chat screen.
                    when (tab) {
                        0 -> TodayScreen(
                            onOpenEvent = { overlay = Overlay.Editor(it) },
                            onOpenInbox = { tab = 2 },
                            onOpenSettings = { overlay = Overlay.Settings }
                        )
                        1 -> ReplyScreen(onOpenSettings = { overlay = Overlay.Settings })
                        2 -> InboxScreen(
                            onOpenEvent = { overlay = Overlay.Editor(it) },
                            onOpenSettings = { overlay = Overlay.Settings }
                        )
                        3 -> MessagesScreen(onOpenSettings = { overlay = Overlay.Settings })
                        else -> ChatScreen(onOpenSettings = { overlay = Overlay.Settings })
                    }
                }
            }
        }
    }

    // 首次进入时引导用户创建日程
    // onboarded is a plain prefs getter that no Compose state tracks, so this flag closes the dialog.
    var onboarding by remember { mutableStateOf(!Core.settings.onboarded) }
    if (onboarding) {
        OnboardingDialog(
            onDone = {
                Core.settings.onboarded = true
                onboarding = false
                overlay = Overlay.Settings
            },
            onDismiss = { Core.settings.onboarded = true; onboarding = false },
        )
    }
}

/**
 * Tapping outside the dialog or pressing back calls onDismiss, the same as the "later" button.
 */
@Composable
private fun OnboardingDialog(onDone: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDone) { Text("去创建日程") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后") }
        },
        title = { Text("建议从你的日程开始") },
        text = {
            Text("送你一套「四大皆空，帅气最重要」模板：进门洗手 · 厨房洗三遍留一遍 · 地面洗 · 吟诗作对。也可以用'问答'的日程速记直接说一整天的日程（如：早 7 点起床，12 点中饭，下午 3 点开会），或在「设置 → 你的日历」自建。")
        },
    )
}
