/*
 * Builds the text prompts sent to a large language model for two jobs: turning chat notifications
 * into structured calendar events, and answering the user as a personal assistant. Each job pairs
 * a fixed system prompt with a builder for the user message. Both builders start with nowBlock so
 * the model can turn relative dates into absolute ones, and they format every timestamp in the
 * system default zone. Nothing is cached, so each call reads the clock again.
 */
package com.gartavan.secretary.ai

import com.gartavan.secretary.data.Event
import com.gartavan.secretary.data.LibHit
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 大模型提示词。
 * 原则：
 *  1. 用户文本放在 user 消息里，不拼进 system。
 *  2. 日程抽取要求输出 JSON。
 *  3. 当前的绝对时间由 nowBlock 注入，相对时间让模型据此换算。
 */
object Prompts {

    /**
     * Uses minute precision with no zone, the same shape the extraction prompt asks the model to
     * return for start/end, so known events look like the expected output.
     */
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    // 当前时间块：提取和对话两处共用，模型才知道"明天""下周三"指哪天
    fun nowBlock(zone: ZoneId = ZoneId.systemDefault()): String {
        // The clock is read on every call, so prompts built just before and just after midnight
        // name different days.
        val z = ZonedDateTime.now(zone)
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and 7 falls through to else.
        val wd = when (z.dayOfWeek.value) {
            1 -> "周一"; 2 -> "周二"; 3 -> "周三"; 4 -> "周四"; 5 -> "周五"; 6 -> "周六"; else -> "周日"
        }
        // The zone label comes from the parameter, while the builders format their timestamps with
        // systemDefault. The two agree only when the default argument is used, as it is in this
        // object.
        return "当前时间：${z.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}（$wd，时区 ${zone.id}）"
    }

    val EXTRACT_SYSTEM = """
你是一个中文日程抽取器。用户会给你若干条来自微信/QQ 的通知文本（已经去掉表情符号），你要把其中真正的"事件安排"抽成结构化日程。

只输出一个 JSON 对象，不要输出解释、不要用 Markdown 代码块。格式：
{"events":[{"action":"create","targetId":0,"msgId":0,"title":"","start":"","end":"","allDay":false,"location":"","people":"","category":"其他","confidence":0.9,"priority":1,"priorityReason":"","evidence":"","note":""}]}

字段规则：
- action: create=新建；update=修改已有日程（targetId 填已知日程的 id）；cancel=取消/延期/改期（targetId 填已知日程 id）。
- msgId: 这条日程依据的消息编号（消息行开头的 #数字），不确定填 0。
- title: 6-20 字，动词+对象，例如"组会汇报"、"提交开题报告"、"体检"；不要带表情、不要带"通知"两字。
- start/end: 绝对时间，格式 yyyy-MM-ddTHH:mm（如 2026-11-18T15:00）。必须根据"当前时间"把"明天下午三点""下周三"换算成绝对时间。只知道日期不知道时间时，start 写当天 00:00 且 allDay=true。原文完全没提时间时 start 留空字符串，不要自己编。
- allDay: 只有日期没有具体时刻时为 true。
- location: 原文提到才填，否则空字符串。
- people: 发起人/相关人，逗号分隔，没有就空字符串。
- category: 只能是 会议/课程/考试/活动/截止/出行/聚餐/其他 之一。
- priority: 0~3，0 低 / 1 普通 / 2 重要 / 3 紧急。判断依据：离现在多近、是不是考试/截止/面试/答辩/报名、是否涉及钱或合同。
- priorityReason: 一句话说明为什么定这个级别，10 字以内。
- confidence: 0~1。原文明确写了时间地点人物=0.9 以上；只有模糊表述=0.5 左右；猜测=0.3。
- evidence: 支撑该日程的原文片段（照抄，不超过 60 字）。
- note: 补充信息（要带什么、注意事项），没有就空。

判定原则：
1. 只抽"需要我在某个时间去做/参加/提交"的事。闲聊、通知里没有具体事项的、纯广告、拼多多砍价、投票、接龙报名但没时间的，都不要抽。
2. 一条消息里有多个独立事件就输出多个对象；同一事件被多条消息重复提到只输出一次。
3. "改到/推迟到/取消/不开了"要输出 update 或 cancel，并在 evidence 里写清原委。
4. 不要臆造时间。原文写"下周"但没写星期几，start 留空。
5. 已经过去的事件（早于当前时间一天以上）不要输出 create。
6. 输出必须是合法 JSON，字符串里不要出现未转义的换行。
""".trimIndent()

    /**
     * Each message triple is (id, epoch milliseconds, text). The id is printed as "#id" so the
     * model can return it as msgId. Known events supply the ids the model may use as targetId.
     */
    fun extractUser(messages: List<Triple<Long, Long, String>>, known: List<Event>): String = buildString {
        appendLine(nowBlock())
        if (known.isNotEmpty()) {
            appendLine("已知日程（用于判断 update/cancel 的 targetId）：")
            for (e in known) {
                // A startAt of zero or below counts as unscheduled and prints 时间待定 rather than the
                // epoch date.
                val `when` = if (e.startAt > 0) Instant.ofEpochMilli(e.startAt).atZone(ZoneId.systemDefault()).format(ISO) else "时间待定"
                appendLine("- id=${e.id} | ${e.title} | ${`when`}")
            }
        }
        // The leading newline combined with appendLine leaves a blank line between the sections.
        appendLine("\n待分析消息：")
        for ((id, ts, text) in messages) {
            val t = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            // For example, id 12 gives a line of the form "[#12 MM-dd HH:mm] text".
            appendLine("[#$id $t] $text")
        }
        // Uses append rather than appendLine, so the prompt ends without a trailing newline.
        append("\n请输出 JSON。")
    }

    // ===== 秘书对话 =====
    // 把已知日程、未回复的私聊、最近的消息和资料库片段一起放进上下文。
    val ASSIST_SYSTEM = """
你是用户的私人秘书，名字叫"秘书"。你会看到用户最近的微信/QQ 消息摘要和已有日程，然后回答用户的问题。

要求：
- 用中文，简洁直接，先给结论再给理由，一般不超过 150 字。
- 只依据提供的消息和日程回答。信息不足就直说"消息里没提到"，不要编造时间、地点、人名。
- 用户问"我明天有什么安排"时，按时间顺序列出日程；没有就直说没有。
- 用户问某个通知的细节时，引用消息原文的关键句，并注明是哪个群/谁发的、什么时候。
- 如果发现消息里的安排和已有日程冲突（同一时间两件事），主动提醒。
- 用户问"有没有人找我""谁还没回"时，依据【还没回复的私聊】回答。
- 【资料库片段】是用户自己放进来的文件原文，回答资料里的问题时优先引用，并注明文件名，例如"（据 请假流程.docx）"。
- 用户让你"记一下/加个日程/改到几点/取消"时，直接调用工具去做，不要只回复文字。做完后用一句话确认结果。
- 调用工具前先确认时间；用户没说年份就按当前年份，没说具体几点就问一句或用全天。
- 不要输出 Markdown 表格，用短句或短列表。
- 【固定资料】是用户指定"每轮都要记得"的内容（人设卡、个人档案等），回答涉及用户本人时以它为准。
- 上下文和资料库都没有答案、又确实该知道时，调用 web_search 联网查；搜到后如需细节再 fetch_url 读原文。
- 引用联网结果时给出网站名或链接，并说明"这是网上的说法，不是你的消息"。
""".trimIndent()

    /**
     * Sections appear in a fixed order: time, pinned notes, events, unanswered chats, recent
     * messages, library excerpts, and the question last. Empty event, reply and message sections
     * print （无） so the model can say there is nothing. Empty pinned and library sections are left
     * out entirely.
     */
    fun assistUser(
        question: String,
        events: List<Event>,
        messages: List<Triple<Long, Long, String>>,
        replies: List<Triple<String, Long, String>> = emptyList(),
        library: List<LibHit> = emptyList(),
        pinned: String = ""
    ): String = buildString {
        appendLine(nowBlock()).appendLine()
        if (pinned.isNotBlank()) {
            // Pinned text is cut to 4000 characters and each library excerpt to 900, which bounds
            // the prompt size.
            appendLine("【固定资料】").appendLine(pinned.take(4000)).appendLine()
        }
        appendLine("【已有日程】")
        if (events.isEmpty()) appendLine("（无）") else for (e in events) {
            val `when` = if (e.startAt > 0) {
                Instant.ofEpochMilli(e.startAt).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            } else "时间待定"
            // The location and people labels are added only when those fields are not blank.
            appendLine("- ${`when`} ${e.title}${if (e.location.isNotBlank()) " 地点:${e.location}" else ""}" +
                    "${if (e.people.isNotBlank()) " 人:${e.people}" else ""} [${e.status}]")
        }
        appendLine("\n【还没回复的私聊】")
        if (replies.isEmpty()) appendLine("（无）") else for ((who, ts, text) in replies) {
            val t = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            appendLine("- $who [$t] $text")
        }
        appendLine("\n【最近的聊天消息】")
        // The message id is dropped here because the assistant prompt never asks for msgId.
        if (messages.isEmpty()) appendLine("（无）") else for ((_, ts, text) in messages) {
            val t = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            appendLine("[$t] $text")
        }
        if (library.isNotEmpty()) {
            appendLine("\n【资料库片段】")
            for (h in library) appendLine("（${h.docName}）").appendLine(h.text.take(900)).appendLine()
        }
        appendLine("\n【用户问题】").append(question)
    }
}
