/*
 * Takes either the messages due for analysis or a chosen set, under a mutex, renders each with its
 * chat and sender, and sends them together with up to 20 known events to the model in a single
 * call. The reply is cut down to a JSON object, and each entry in its "events" array is sent by
 * its action to createOne, updateOne or cancelOne. A failed call, an unreadable reply or any entry
 * that throws sends the whole batch to fail. fail counts the attempt and then either schedules an
 * exponential backoff retry or, on the fifth attempt, marks the message with state 2. Only a fully
 * clean pass marks the batch with state 1.
 */
package com.gartavan.secretary.ai

import android.util.Log
import com.gartavan.secretary.core.Settings
import com.gartavan.secretary.data.Category
import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.EventRepo
import com.gartavan.secretary.data.Message
import com.gartavan.secretary.data.MessageRepo
import com.gartavan.secretary.data.Priority
import com.gartavan.secretary.text.Fingerprint
import com.gartavan.secretary.text.TimeParser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 事件抽取流水线：把待分析的消息批量发给模型，解析结构化日程，
 * 按自动确认策略落库。
 *
 * 失败按指数退避重试，反复失败才标记为失败。
 */
class Extractor(
    private val settings: Settings,
    private val messages: MessageRepo,
    private val events: EventRepo,
    private val ai: AiClient
) {
    // 串行化批处理，避免并发处理同一批消息导致重复建日程
    private val mutex = Mutex()

    /**
     * Counts are per action, and scanned is the batch size. ok is false on every failure path, and
     * note carries the summary text shown for the run.
     */
    data class Result(
        val scanned: Int = 0,
        val created: Int = 0,
        val updated: Int = 0,
        val cancelled: Int = 0,
        val note: String = "",
        val ok: Boolean = true
    )

    /** 处理全部到期待分析的消息 */
    suspend fun processPending(): Result = mutex.withLock {
        val batch = messages.pendingForAnalysis(System.currentTimeMillis(), 30)
        // An empty batch returns ok=true without calling the model or changing any message state.
        if (batch.isEmpty()) return@withLock Result(note = "没有需要分析的消息")
        run(batch)
    }

    /** 处理指定的几条消息 */
    suspend fun extractSpecific(ids: List<Long>): Result = mutex.withLock {
        // Messages with blank clean text are dropped. If none remain, the result is ok=false, but
        // no retry is scheduled because fail is not called.
        val batch = messages.byIds(ids).filter { it.clean.isNotBlank() }
        if (batch.isEmpty()) return@withLock Result(note = "消息为空", ok = false)
        run(batch)
    }

    /**
     * This is only called while the mutex is held, so two batches never go through dedup and
     * insert at the same time.
     */
    private suspend fun run(batch: List<Message>): Result {
        val now = System.currentTimeMillis()
        // 注入已知日程，让模型能识别"改期/取消"并归一到已有事件
        val known = events.contextEvents(now, 14).take(20)

        // Each line is sent with its message id and timestamp, so the model can echo a msgId that
        // createOne uses to pick the source message.
        val items = batch.map { Triple(it.id, it.ts, buildLine(it)) }
        val user = Prompts.extractUser(items, known)

        val raw = try {
            // Any exception here fails the whole batch, and a fixed note is used when the
            // exception has no message.
            ai.chat(
                Prompts.EXTRACT_SYSTEM,
                listOf("user" to user),
                true,
                0.1,
                1600
            )
        } catch (e: Exception) {
            // 调用失败：整批退避重试
            return fail(batch, e.message ?: "调用模型失败")
        }

        val obj = try { parseJsonObject(raw) } catch (_: Exception) {
            // The note keeps only the first 120 characters of the raw reply.
            return fail(batch, "模型返回不是合法 JSON：${raw.take(120)}")
        }
        // A missing array is a failure, but an empty array passes and marks the batch done with
        // zero counts.
        val arr = obj.optJSONArray("events")
            ?: return fail(batch, "模型返回缺少 events 字段")

        // failures counts both non-object entries and entries whose handler threw.
        var created = 0; var updated = 0; var cancelled = 0; var failures = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            if (o == null) { failures++; continue }
            // A missing action defaults to "create", and any unrecognised action also reaches
            // createOne through the else branch.
            val action = o.optString("action", "create").lowercase()
            // 逐条隔离：一条结果解析/写库失败，不影响同批其他条目
            try {
                // A false return, such as a duplicate, an unresolved target or a blank title, is
                // not a failure; the entry is simply not counted.
                when (action) {
                    "cancel" -> if (cancelOne(o)) cancelled++
                    "update" -> if (updateOne(o)) updated++
                    else -> if (createOne(o, batch)) created++
                }
            } catch (e: Exception) {
                failures++
                Log.w("Extractor", "单条结果处理失败", e)
            }
        }
        // 有失败时不标记完成，整批退避重试；已落库的条目重试时会被去重挡住
        if (failures > 0) return fail(batch, "有 $failures 条结果解析失败，稍后重试")

        // State 1 is reached only when no entry failed.
        messages.markState(batch.map { it.id }, 1)
        val note = if (created + updated + cancelled == 0)
            "分析了 ${batch.size} 条消息，没有发现新的日程"
        else
            "分析了 ${batch.size} 条消息：新增 $created，修改 $updated，取消 $cancelled"
        return Result(batch.size, created, updated, cancelled, note)
    }

    /** 把一条消息渲染成带上下文的输入行 */
    private fun buildLine(m: Message): String {
        // Example: chat "A" and sender "B" give "A/B". A sender equal to the chat is not repeated,
        // and a sender alone gets no slash.
        val who = buildString {
            if (m.chat.isNotBlank()) append(m.chat)
            if (m.sender.isNotBlank() && m.sender != m.chat) { if (isNotEmpty()) append("/"); append(m.sender) }
        }
        return if (who.isBlank()) m.clean else "（$who）${m.clean}"
    }

    /** 失败处理：退避重试或标记失败 */
    private fun fail(batch: List<Message>, msg: String): Result {
        val now = System.currentTimeMillis()
        for (m in batch) {
            // Example: a message with 2 prior attempts fails a third time and becomes attempts=3.
            val attempts = m.attempts + 1
            if (attempts >= 5) {
                // 重试次数用尽，标记为失败
                messages.markState(listOf(m.id), 2)
            } else {
                // 从 20 分钟起指数退避，封顶 6 小时
                val delay = minOf(6 * 3_600_000L, (1L shl attempts) * 600_000L)
                messages.scheduleRetry(m.id, now + delay, attempts)
            }
        }
        // On failure the counts stay zero, and scanned still reports the batch size.
        return Result(scanned = batch.size, ok = false, note = msg)
    }

    /** 从模型输出中鲁棒地截取 JSON 对象 */
    private fun parseJsonObject(raw: String): JSONObject {
        // Taking the text from the first '{' to the last '}' drops any prose or code fence around
        // the object.
        val s = raw.trim()
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        // This needs a '{' that comes before a '}'. Otherwise it throws, and run turns that into
        // fail.
        require(start in 0 until end) { "no json object" }
        return JSONObject(s.substring(start, end + 1))
    }

    // ---- 结果落库 ----

    private fun createOne(o: JSONObject, batch: List<Message>): Boolean {
        // The title is cleaned before the blank check, so a title made only of numbering or
        // punctuation is rejected.
        val title = cleanTitle(str(o, "title"))
        if (title.isBlank()) return false
        // 本地解析的原文：优先用模型复述的 evidence，其次才退到 title
        val evidence = str(o, "evidence")
        val textCtx = evidence.ifBlank { title }
        // 模型没给起始时间时，用本地解析兜底
        var start = parseTime(str(o, "start"))
        var end = parseTime(str(o, "end"))
        var allDay = o.optBoolean("allDay", false)
        // Local parsing runs only when the model's start is missing or unparseable. It then also
        // replaces the model's end and allDay.
        if (start == null) {
            val spec = TimeParser.parse(textCtx)
            if (spec != null && spec.startAt > 0) {
                start = spec.startAt; end = spec.endAt; allDay = spec.allDay
            }
        }
        // Events that started more than 24 hours ago are skipped, while undated events (null
        // start) pass.
        if (start != null && start > 0 && start < System.currentTimeMillis() - 86_400_000L) return false // 太久远的过期信息跳过
        val location = str(o, "location")
        // This check is what stops a retried batch from inserting events that were already stored
        // on an earlier attempt.
        if (isDuplicate(title, start ?: 0L, location)) return false

        // A missing or NaN confidence becomes 0.6, and other values are clamped, so 1.3 becomes
        // 1.0.
        val confidence = o.optDouble("confidence", 0.6).takeUnless { it.isNaN() }?.coerceIn(0.0, 1.0) ?: 0.6
        // The 1e-6 lets a confidence equal to the threshold pass despite rounding. Undated events
        // are never auto-confirmed.
        val autoOk = settings.autoConfirm &&
            confidence + 1e-6 >= settings.confidenceThreshold &&
            (start ?: 0L) > 0

        // The -1 default lies outside 0..3, so a missing priority falls back to localPriority.
        val modelP = o.optInt("priority", -1)
        val (prio, reason) = if (modelP in Priority.LOW..Priority.URGENT)
            modelP to str(o, "priorityReason") else localPriority(start ?: 0L, title)

        // If msgId is missing or not in this batch, the last message of the batch is taken as the
        // source.
        val src = batch.firstOrNull { it.id == o.optLong("msgId", 0L) } ?: batch.last()
        events.insert(
            Event(
                title = title,
                startAt = start ?: 0L,
                endAt = end,
                allDay = allDay,
                location = location,
                people = str(o, "people"),
                note = str(o, "note"),
                category = normalizeCategory(str(o, "category")),
                status = if (autoOk) "confirmed" else "pending",
                sourceApp = src.app,
                sourceChat = src.chat,
                sourceMsgId = src.id,
                confidence = confidence,
                fingerprint = Fingerprint.of(title, start ?: 0L, location),
                priority = prio,
                priorityReason = reason
            )
        )
        return true
    }

    private fun updateOne(o: JSONObject): Boolean {
        // An update with no resolvable target is ignored.
        val target = resolveTarget(o) ?: return false
        val title = cleanTitle(str(o, "title"))
        val start = parseTime(str(o, "start"))
        val location = str(o, "location")
        var changed = false
        val newTitle = if (title.isNotBlank() && title != target.title) { changed = true; title } else target.title
        // 结束时间只在起始时间变化时才跟着更新
        var newEnd = target.endAt
        // Example: with a new start and no parseable end, the old end is kept. The end is never
        // changed while the start stays the same.
        val newStart = if (start != null && start != target.startAt) {
            changed = true; newEnd = parseTime(str(o, "end")) ?: target.endAt; start
        } else target.startAt
        val newLoc = if (location.isNotBlank() && location != target.location) { changed = true; location } else target.location
        // 模型给出合法优先级才采用
        val p = o.optInt("priority", target.priority)
        val newPrio = if (p in Priority.LOW..Priority.URGENT) p else target.priority
        // A new reason or note alone does not set changed, so on its own it is never saved.
        val newReason = str(o, "priorityReason").ifBlank { target.priorityReason }
        if (newPrio != target.priority) changed = true
        if (!changed) return false
        events.update(
            target.copy(
                title = newTitle,
                startAt = newStart,
                endAt = newEnd,
                location = newLoc,
                note = str(o, "note").ifBlank { target.note },
                fingerprint = Fingerprint.of(newTitle, newStart, newLoc),
                priority = newPrio,
                priorityReason = newReason,
                updatedAt = System.currentTimeMillis()
            )
        )
        return true
    }

    private fun cancelOne(o: JSONObject): Boolean {
        val target = resolveTarget(o) ?: return false
        // An already cancelled event returns false, so repeated cancel entries are not counted
        // twice.
        if (target.status == "cancelled") return false
        events.setStatus(target.id, "cancelled")
        return true
    }

    /**
     * 用 targetId 或标题，把模型引用归一到一条已有日程。
     *
     * 先找标题精确相等的唯一日程；同名多条视为歧义不猜。没有精确匹配时，
     * 才做子串互含的宽松匹配，且只在恰好命中一条时采用。
     */
    private fun resolveTarget(o: JSONObject): Event? {
        val id = o.optLong("targetId", 0L)
        // An unknown id falls back to title matching instead of failing.
        if (id > 0) events.byId(id)?.let { return it }
        val title = cleanTitle(str(o, "title"))
        if (title.isBlank()) return null
        // The pool is upcoming(40) from seven days back plus undated(20), with cancelled events
        // excluded.
        val pool = (events.upcoming(40, System.currentTimeMillis() - 7 * 86_400_000L) + events.undated(20))
            .filter { it.status != "cancelled" }
        // 精确相等
        pool.filter { it.title == title }.let { exact ->
            if (exact.size == 1) return exact[0]
            if (exact.size > 1) return null              // 同名多条，歧义，不猜
        }
        // 无精确匹配：标题过短（"第6次"等）不做宽松匹配，防噪声命中
        if (title.length < 3) return null
        // Example: "项目评审" loosely matches "项目评审会". If two events match, singleOrNull gives null.
        val loose = pool.filter { it.title.length >= 3 && (it.title.contains(title) || title.contains(it.title)) }
        return loose.singleOrNull()
    }

    private fun isDuplicate(title: String, start: Long, location: String): Boolean {
        // An undated event is a duplicate only of a pending undated event with the same title.
        if (start <= 0) return events.pending().any { it.title == title && it.startAt <= 0 }
        val fp = Fingerprint.of(title, start, location)
        events.findByFingerprint(fp)?.let { return true }
        // 时间互相靠近（±30分钟）且标题相同也算重复（同一件事由不同消息重复报告）
        return events.upcoming(80, System.currentTimeMillis() - 3 * 86_400_000L).any {
            it.startAt > 0 && it.title == title && kotlin.math.abs(it.startAt - start) <= 30 * 60_000L
        }
    }

    private fun str(o: JSONObject, key: String): String {
        // isNull covers both a missing key and JSON null, and the literal text "null" is also
        // treated as empty.
        if (o.isNull(key)) return ""
        val v = o.optString(key).trim()
        return if (v == "null") "" else v
    }

    /** 去前导编号/前后标点/截断过长 */
    fun cleanTitle(raw: String): String {
        // Example: "1. 开会。" becomes "开会". Leading whitespace, dashes, bullets and list numbers ("1. ",
        // "2、", "3)") are stripped; digits that belong to the title ("6级考试", "2025年会") stay.
        var t = raw.trim().removeSurrounding("\"")
        // 去掉 "1. " "- " "—" "·" 这类前导，以及首尾的句读标点
        t = t.replace(Regex("^(?:[\\s\\-—•·]+|\\d{1,3}[.、)）](?!\\d))+"), "")
        t = t.trim().trim('。', '.', '，', ',', '；', ';', '：', ':')
        // Long titles are cut to the first 40 characters.
        if (t.length > 40) t = t.substring(0, 40)
        return t
    }

    /** 本地优先级兜底（模型未给时）：按距开始的时间和标题关键词估计 */
    private fun localPriority(start: Long, title: String): Pair<Int, String> {
        val now = System.currentTimeMillis()
        // h is whole hours, truncated. A start already in the past gives a negative h and so
        // priority 3, and an undated event lands in the else branch.
        val h = if (start <= 0) Long.MAX_VALUE else (start - now) / 3_600_000L
        var p: Int; var r: String
        when {
            h <= 6   -> { p = Priority.URGENT; r = "6 小时内" }
            h <= 24  -> { p = Priority.IMPORTANT; r = "24 小时内" }
            h <= 72  -> { p = Priority.IMPORTANT; r = "3 天内" }
            else     -> { p = Priority.NORMAL; r = "普通安排" }
        }
        val hard = listOf("考试", "截止", "报名", "面试", "答辩", "签约", "缴费", "退款", "报到")
        // A hard keyword raises the priority by one, capped at 3. Example: 20 hours away gives 2,
        // and "考试" makes it 3.
        if (hard.any { title.contains(it) } && p < Priority.URGENT) { p++; r += "·不能错过" }
        val soft = listOf("不急", "有空", "随便", "可选")
        // The soft check runs last, so it overrides a hard keyword, caps the priority at 1 and
        // replaces the reason.
        if (soft.any { title.contains(it) }) { p = minOf(p, Priority.NORMAL); r = "可以往后放" }
        return p to r
    }

    private fun normalizeCategory(raw: String): String {
        val c = raw.trim()
        // Any value not in Category.all becomes "其他".
        return if (c in Category.all) c else "其他"
    }

    /**
     * 宽松时间解析：依次尝试多种格式，解析不了就当没有时间。
     */
    private fun parseTime(raw: String): Long? {
        val s = raw.trim()
        if (s.isEmpty() || s == "null") return null
        // Patterns are tried in order, and each parsed value is read in the device's default time
        // zone.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy/MM/dd HH:mm"
        )
        for (p in patterns) {
            try {
                return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(p))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } catch (_: Throwable) { /* 试下一个 */ }
        }
        // ISO instant text with a trailing Z is read as UTC.
        try { return Instant.parse(s).toEpochMilli() } catch (_: Throwable) {}
        try {
            // A bare date maps to local midnight of that day.
            return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
        } catch (_: Throwable) {}
        try {
            // A bare time is placed on today's date, even if that moment has already passed.
            val t = LocalTime.parse(s)
            val d = LocalDate.now()
            return LocalDateTime.of(d, t).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
        } catch (_: Throwable) {}
        // Text that matches no format yields no time, and callers treat that the same as a missing
        // field.
        return null
    }
}
