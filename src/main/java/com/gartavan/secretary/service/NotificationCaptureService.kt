package com.gartavan.secretary.service

import android.app.Notification
import android.app.Person
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.gartavan.secretary.core.Core
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.text.ChatKind
import com.gartavan.secretary.text.Heuristics
import com.gartavan.secretary.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 通知监听服务。授权路径：系统设置 → 通知使用权。
 * - 监听微信/QQ/TIM/企业微信，排除自身、ongoing、分组汇总。
 * - 清洗文本、过滤低价值、立即落库；事件类消息 -> 防抖后触发整理批处理。
 */
class NotificationCaptureService : NotificationListenerService() {
  companion object {
    private const val TAG = "NotifyCapture"

    /**
     * Keys are package names and values are the display names stored as appName; capture and
     * onNotificationRemoved drop any package that is not listed here.
     */
    private val APP_NAMES = mapOf(
      "com.tencent.mm" to "微信",
      "com.tencent.mobileqq" to "QQ",
      "com.tencent.tim" to "TIM",
      "com.tencent.wework" to "企业微信"
    )
  }

  /**
   * SupervisorJob stops one failed extraction from cancelling the whole scope, so later
   * scheduleExtraction calls can still launch; onDestroy cancels the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Holds the single pending extraction so that a newer eventful message can cancel it and start
   * again.
   */
  private var extractJob: Job? = null

  override fun onCreate() { super.onCreate(); ensureCore() }
  override fun onListenerConnected() {
    super.onListenerConnected()
    ensureCore()
    startGuard()
    Log.i(TAG, "通知监听已连接")
  }
  override fun onListenerDisconnected() {
    super.onListenerDisconnected()
    Log.w(TAG, "通知监听断开，尝试重连")
    // Any exception from requestRebind is swallowed, so the disconnect callback itself never
    // throws.
    runCatching { requestRebind(ComponentName(this, NotificationCaptureService::class.java)) }
  }

  override fun onNotificationPosted(sbn: StatusBarNotification?) {
    val n = sbn ?: return
    // Both calls sit inside runCatching, so a malformed notification is logged and skipped instead
    // of breaking the listener.
    runCatching { ensureCore(); capture(n) }.onFailure { Log.e(TAG, "处理通知失败", it) }
  }

  private fun capture(sbn: StatusBarNotification) {
    val pkg = sbn.packageName ?: return
    val app = APP_NAMES[pkg] ?: return
    if (pkg == packageName) return                       // 排除自身
    if (sbn.isOngoing) return                            // 忽略常驻通知
    val notif = sbn.notification ?: return
    // Summary notifications stand for their child notifications, which are captured one by one.
    if (notif.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
    val extras = notif.extras ?: return

    val chatTitle = (extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
      ?: extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())?.trim().orEmpty()

    // 优先解析 MessagingStyle
    val msgs = runCatching { parseMessagingExtras(extras) }.getOrNull().orEmpty()
    // A postTime of zero or less falls back to the current clock. MessagingStyle messages keep
    // their own time and use this one only when they have none.
    val ts = sbn.postTime.takeIf { it > 0 } ?: System.currentTimeMillis()
    if (msgs.isNotEmpty()) {
      val conversationTitle =
        extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()?.trim()
          ?.takeIf { it.isNotBlank() }
      // Only a non-blank conversation title wins here; a blank one falls back to chatTitle, which
      // then comes from EXTRA_TITLE.
      val chat = conversationTitle ?: chatTitle
      val senders = msgs.map { it.first }.filter { it.isNotBlank() }
      val isGroup = ChatKind.looksGroup(chat, senders, msgs.joinToString(" ") { it.second }) ||
        ChatKind.looksLikeGroupName(chat)
      // 记住手动标记；未标记的群自动登记
      val group = rememberKind(pkg, chat, isGroup)
      // messages 是旧 -> 新，只取最近几条
      msgs.takeLast(4).forEach { (sender, text, time) ->
        save(app, pkg, chat, sender.ifBlank { chat }, text, time.takeIf { it > 0 } ?: ts, group)
      }
      // Returning here means the text extras are ignored whenever at least one message bundle had
      // non-empty text.
      return
    }

    // 退化：bigText / text / textLines
    var raw = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
      ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    // TEXT_LINES is read only when both big text and text are null or blank; null lines become
    // empty strings before joining.
    if (raw.isNullOrBlank()) {
      val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
      if (lines != null && lines.isNotEmpty()) raw = lines.joinToString(" ") { it?.toString().orEmpty() }
    }
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return
    val split = Heuristics.splitSender(text)
    val sender = split?.first ?: chatTitle
    val body = split?.second ?: text
    // A split sender that differs from the title marks a group: title "Team" with sender "Ann"
    // gives group, while title "Ann" with sender "ann" does not.
    val isGroup = (split != null && !chatTitle.equals(sender, ignoreCase = true)) ||
      ChatKind.looksLikeGroupName(chatTitle)
    val group = rememberKind(pkg, chatTitle, isGroup)
    save(app, pkg, chatTitle, sender, body, ts, group)
  }

  /** 聊天已读/通知撤下 → 把该会话的待办标为已读 */
  override fun onNotificationRemoved(sbn: StatusBarNotification?) {
    val n = sbn ?: return
    if (APP_NAMES[n.packageName] == null) return
    try {
      ensureCore()
      val extras = n.notification?.extras ?: return
      val chat = (extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString()
        ?: extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())?.trim().orEmpty()
      if (chat.isBlank()) return
      Core.todos.markSeenByChat(n.packageName, chat)
      Core.changed()
    } catch (t: Throwable) {
      Log.e(TAG, "处理通知撤下失败", t)
    }
  }

  /** 记住会话类型：手动标记优先；群聊候选自动登记并关闭已有待办。 */
  private fun rememberKind(pkg: String, chat: String, autoGroup: Boolean): Boolean {
    // A blank chat cannot be keyed in settings, so the heuristic result is returned without being
    // stored.
    if (chat.isBlank()) return autoGroup
    val override = Core.settings.chatKindOverride(pkg, chat)
    // A manual override returns first, so a chat marked one-to-one stays that way even when the
    // heuristics say group.
    if (override != null) return override
    // Only a group verdict is persisted; a non-group guess stays unstored, so a later message can
    // still register the chat as a group.
    if (autoGroup) {
      Core.settings.setChatKind(pkg, chat, true)
      // 登记为群：关掉之前可能已经误建出来的待办
      Core.todos.closeByChat(pkg, chat, "ignored")
    }
    return autoGroup
  }

  private fun save(app: String, pkg: String, chat: String, sender: String, rawText: String, ts: Long, isGroup: Boolean) {
    val text = Normalizer.clean(rawText)
    if (text.isBlank()) return
    // 被列入忽略列表或黑名单的会话/发送者不入库
    if (Heuristics.isIgnored(chat, sender, Core.settings.ignoreList())) return
    if (Core.settings.isBlacklisted(chat, sender)) return
    // Texts containing these phrases are still inserted, but they are never marked eventful and
    // never reach trackReply.
    val persistRaw = !text.contains("你收到一条新消息") && !text.contains("收到一条新消息")
    // A match from 2 * 60_000 = 120000 ms before the message's own time on skips the insert; this
    // matters because capture re-saves up to four messages each time the same conversation
    // notification updates.
    if (Core.messages.findDuplicate(pkg, chat, sender, text, ts - 2 * 60_000) != null) return
    val ev = if (!persistRaw) false else Heuristics.looksEventful(text)
    val id = Core.messages.insert(
      Message(pkg = pkg, app = app, chat = chat, sender = sender,
              raw = rawText, clean = text, ts = ts,
              notable = ev)
    )
    // A non-positive id counts as a failed insert, and nothing downstream runs.
    if (id <= 0) return
    Core.changed()
    if (persistRaw) trackReply(pkg, app, chat, sender, text, id, ts, isGroup)
    if (ev && Core.settings.autoExtract) scheduleExtraction()
  }

  /** 聊天回复待办：单聊逐条入，群聊不入；本人发话 → 关闭本会话待办 */
  private fun trackReply(pkg: String, app: String, chat: String, sender: String, text: String,
                         msgId: Long, ts: Long, isGroup: Boolean) {
    if (!Core.settings.replyTodo || chat.isBlank()) return
    if (ChatKind.isSelfSender(sender) || ChatKind.isSelfText(text)) {
      Core.todos.closeByChat(pkg, chat)     // 我回了 → 关闭本会话待办
    } else {
      if (isGroup) return    // 群聊不建回复待办
      Core.todos.upsertReply(pkg, app, chat, sender, text, msgId, ts)
    }
  }

  private fun scheduleExtraction() {
    // This gives a debounce. Each eventful message cancels the pending job and restarts the 6000
    // ms wait, so a burst of messages leads to one processPending call after the last one.
    extractJob?.cancel()
    extractJob = scope.launch {
      delay(6000)     // 凑够一批再调 AI
      val r = Core.extractor.processPending()
      Core.changed()
      // The alert fires only when the run succeeded and created at least one item.
      if (r.ok && r.created > 0) Notify.alert(this@NotificationCaptureService, "发现 ${r.created} 个新日程", "点开查看并确认")
    }
  }

  /** 解析 MessagingStyle 附带的 messages：Bundle[text, time, sender, sender_person] */
  private fun parseMessagingExtras(extras: Bundle): List<Triple<String, String, Long>> {
    // Entries that are not Bundles are skipped.
    val raw = extras.getParcelableArray(Notification.EXTRA_MESSAGES) ?: return emptyList()
    return raw.mapNotNull { it as? Bundle }.mapNotNull { b ->
      val text = b.getCharSequence("text")?.toString()?.trim().orEmpty()
      if (text.isEmpty()) return@mapNotNull null
      // On API 28 and later, the Person name is preferred; otherwise, or when it is absent, the
      // legacy "sender" value is used, and a missing sender becomes an empty string that capture
      // replaces with the chat name.
      val sender = if (Build.VERSION.SDK_INT >= 28) {
        (b.getParcelable<Parcelable>("sender_person") as? Person)?.name?.toString()
      } else null
      val name = sender ?: b.getCharSequence("sender")?.toString()
      Triple(name?.trim().orEmpty(), text, b.getLong("time", 0L))
    }
  }

  /**
   * Installs Core with the application context only when Core.ready() is false, so repeated calls
   * are cheap.
   */
  private fun ensureCore() { if (!Core.ready()) Core.install(applicationContext) }

  /** 通知监听连通即拉起守护前台服务 */
  private fun startGuard() {
    // Any exception from starting GuardService is swallowed, so onListenerConnected still logs and
    // completes.
    runCatching {
      startForegroundService(Intent(this, GuardService::class.java))
    }
  }

  /**
   * The pending extraction is cancelled, then the scope, before the service tears down.
   */
  override fun onDestroy() { extractJob?.cancel(); scope.cancel(); super.onDestroy() }
}
