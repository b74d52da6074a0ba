/*
 * Builds the settings section for receiving messages pulled from a collector running on a
 * computer. It shows an enable switch, URL, token and interval fields, test and reset buttons, the
 * latest test result and the last-sync time. Each input hands Settings together with the matching
 * caller-owned MutableState to its change handler, so the caller keeps the state across
 * recompositions. The test and reset actions share scope, the testing flag and testResult, and
 * both buttons are disabled while testing is true. The footer reads pcLastSync and pcIntervalMin
 * directly from Settings on every recomposition.
 */
package com.gartavan.secretary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.gartavan.secretary.core.Core
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.net.SyncClient
import com.gartavan.secretary.util.TimeUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PcSyncContent(
    s: Settings,
    pcEnabled: MutableState<Boolean>,
    pcUrl: MutableState<String>,
    pcToken: MutableState<String>,
    pcInterval: MutableState<String>,
    testing: MutableState<Boolean>,
    scope: CoroutineScope,
    testResult: MutableState<String?>,
) {
    SwitchRow(
        "从电脑端同步消息",
        "电脑上运行采集器读取 QQ/微信，手机只负责接收（同一 Wi-Fi）",
        pcEnabled.value,
        PcEnabledChange(s, pcEnabled)
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = pcUrl.value,
        onValueChange = PcUrlChange(s, pcUrl),
        modifier = Modifier.fillMaxWidth(),
        label = { Text("电脑地址") },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = pcToken.value,
        onValueChange = PcTokenChange(s, pcToken),
        modifier = Modifier.fillMaxWidth(),
        label = { Text("令牌") },
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = pcInterval.value,
        onValueChange = PcIntervalChange(pcInterval, s),
        modifier = Modifier.fillMaxWidth(),
        label = { Text("间隔（分钟）") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number
        ),
        singleLine = true
    )
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // PcSyncTestAction and ResetAction get the same scope, testing flag and result state, so results
        // from either one end up in the one text line below.
        TextButton(
            onClick = PcSyncTestAction(scope, testing, testResult),
            enabled = testing.value.not()
        ) {
            // The label is given the testing state so it can change while a test is running.
            PcSyncTestLabel(testing)
        }
        Spacer(Modifier.size(8.dp))
        TextButton(
            onClick = ResetAction(scope, testing, testResult),
            enabled = testing.value.not(),
            content = { Text("重新同步") }
        )
    }
    // Successful results are shown in the primary colour, everything else as an error
    testResult.value?.let {
        Text(
            text = it,
            color = (
                if (it.startsWith("同步完成") || it.startsWith("电脑端在线")) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                }
                ),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // A value of 0 or less means no sync has happened and shows the "not synced yet" text;
    // otherwise TimeUtil.ago measures the time from lastSync to the current wall-clock time.
    val lastSync = s.pcLastSync
    Text(
        text = if (lastSync > 0L) {
            "上次同步：" + TimeUtil.ago(lastSync, System.currentTimeMillis())
        } else {
            "还没同步过"
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    // The interval comes from s.pcIntervalMin, not from the pcInterval field, so this line shows
    // the stored value rather than text still being typed.
    Text(
        text = "手机不开放端口，只做客户端：每 " + s.pcIntervalMin + " 分钟拉一次。电脑和手机需在同一 Wi-Fi；采集器见项目里的 pc-agent 目录。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/** Test button label. */
@Composable
internal fun PcSyncTestLabel(testing: MutableState<Boolean>) {
    Text(if (testing.value) "测试中…" else "测试连接")
}

/** 测试：asks the collector for its counts and shows "电脑端在线…" or the error. */
internal class PcSyncTestAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        testing.value = true
        scope.launch {
            val r = Core.sync.ping()
            testResult.value = r.info ?: r.error
            testing.value = false
        }
    }
}

/**
 * 重新同步：moves the cursor back to 0 and pulls everything again (already stored messages are
 * skipped). When something was added it runs extraction in the background and signals a change,
 * as MainActivity does after a pull.
 */
internal class ResetAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        testing.value = true
        scope.launch {
            Core.settings.pcCursor = 0L
            val r = runCatching { Core.sync.pullAll() }.getOrElse { SyncClient.Result(error = "同步失败：${it.message}") }
            testResult.value = r.error ?: "同步完成：新增 ${r.added} 条，跳过 ${r.skipped} 条"
            testing.value = false
            if (r.added > 0) Core.background {
                if (Core.settings.autoExtract) runCatching { Core.extractor.processPending() }
                Core.changed()
            }
        }
    }
}
