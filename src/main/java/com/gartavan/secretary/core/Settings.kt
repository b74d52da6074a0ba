/*
 * Keeps the app's user settings in one private SharedPreferences file. Each property's getter
 * reads the file with a fallback default, and each setter writes through at once with the
 * asynchronous apply(). Text values are trimmed before storage, and several URLs also lose
 * trailing slashes. The four keys (chat, vision, embedding, search) are stored only as SecretBox
 * ciphertext, and a decryption failure is logged and read back as an empty string. Helper
 * predicates combine properties into "is this feature usable" answers. The list helpers parse and
 * rewrite newline-joined name lists used for blacklist and whitelist matching.
 */
package com.gartavan.secretary.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 全部配置放普通 SharedPreferences；各类密钥经 [SecretBox] 加密后保存。
 */
class Settings(context: Context) {

    /**
     * Every property reads this file again on each access and nothing is cached in fields, so a
     * value written through one Settings instance is visible to another that opens the same file
     * name.
     */
    private val prefs = context.getSharedPreferences("gartavan_settings", Context.MODE_PRIVATE)

    // ---- DeepSeek / OpenAI 兼容网关 ----
    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(v) { prefs.edit().putString(KEY_BASE_URL, v.trim()).apply() }

    var model: String
        get() = prefs.getString(KEY_MODEL, DEFAULT_MODEL) ?: DEFAULT_MODEL
        set(v) { prefs.edit().putString(KEY_MODEL, v.trim()).apply() }

    /**
     * The getter returns "" both when no key was saved and when decryption throws, so callers such
     * as hasApiKey cannot tell a missing key from an unreadable one.
     */
    var apiKey: String
        get() {
            // An absent entry returns early, so SecretBox.decrypt is never called with null.
            val enc = prefs.getString(KEY_API_KEY_ENC, null) ?: return ""
            return runCatching { SecretBox.decrypt(enc) }
                .onFailure { Log.w(TAG, "", it) }
                .getOrDefault("")
        }
        set(v) {
            // One editor collects the change so that a removal or a put goes out in a single
            // apply().
            val ed = prefs.edit()
            // A blank value deletes the stored ciphertext rather than encrypting an empty string,
            // so clearing the field forgets the key.
            if (v.isBlank()) {
                ed.remove(KEY_API_KEY_ENC)
            } else {
                // 加密失败时不写入，保留旧值。
                val enc = runCatching { SecretBox.encrypt(v.trim()) }
                    .onFailure { Log.e(TAG, "", it) }
                    .getOrNull()
                // An empty ciphertext is handled like an exception, so neither can overwrite the
                // stored key with an unusable value.
                if (enc.isNullOrEmpty()) {
                    // 加密失败：什么都不做（保留旧值）
                } else {
                    ed.putString(KEY_API_KEY_ENC, enc)
                }
            }
            // apply() also runs when nothing was put, which then commits an empty edit.
            ed.apply()
        }

    // ---- 识图（硅基流动 SiliconFlow·Qwen2.5-VL） ----
    var visionBaseUrl: String
        get() = prefs.getString(KEY_VISION_BASE, DEFAULT_VISION_BASE) ?: DEFAULT_VISION_BASE
        set(v) { prefs.edit().putString(KEY_VISION_BASE, v.trim().trimEnd('/')).apply() }

    var visionModel: String
        get() = prefs.getString(KEY_VISION_MODEL, DEFAULT_VISION_MODEL) ?: DEFAULT_VISION_MODEL
        set(v) { prefs.edit().putString(KEY_VISION_MODEL, v.trim()).apply() }

    /**
     * Same storage scheme as apiKey, but the setter's encryption failure is swallowed without
     * logging.
     */
    var visionKey: String
        get() {
            val enc = prefs.getString(KEY_VISION_KEY_ENC, null) ?: return ""
            return runCatching { SecretBox.decrypt(enc) }
                .onFailure { Log.w(TAG, "", it) }
                .getOrDefault("")
        }
        set(v) {
            val ed = prefs.edit()
            // A blank input removes the entry; otherwise the value is stored only if encryption
            // succeeds and yields a non-empty string.
            if (v.isBlank()) ed.remove(KEY_VISION_KEY_ENC)
            else runCatching { SecretBox.encrypt(v.trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { ed.putString(KEY_VISION_KEY_ENC, it) }
            ed.apply()
        }

    /** 识图可用 = 填了识图密钥（地址/模型有默认值）。 */
    fun hasVision(): Boolean = visionKey.isNotBlank()

    // ---- 抽取与策略 ----
    var autoExtract: Boolean
        get() = prefs.getBoolean(KEY_AUTO_EXTRACT, true)
        set(v) { prefs.edit().putBoolean(KEY_AUTO_EXTRACT, v).apply() }

    /** 低于该置信度的抽取结果也直接入库（true），还是标记需确认（false）。默认直接入库。 */
    var autoConfirm: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONFIRM, true)
        set(v) { prefs.edit().putBoolean(KEY_AUTO_CONFIRM, v).apply() }

    /**
     * Stored as given with no range check; the default is 0.8 when never set.
     */
    var confidenceThreshold: Float
        get() = prefs.getFloat(KEY_THRESHOLD, 0.8f)
        set(v) { prefs.edit().putFloat(KEY_THRESHOLD, v).apply() }

    // ---- 每日摘要 ----
    var digestEnabled: Boolean
        get() = prefs.getBoolean(KEY_DIGEST, true)
        set(v) { prefs.edit().putBoolean(KEY_DIGEST, v).apply() }

    /** 推送时间 "HH:mm"。 */
    var digestTime: String
        get() = prefs.getString(KEY_DIGEST_TIME, "07:30") ?: "07:30"
        set(v) { prefs.edit().putString(KEY_DIGEST_TIME, v).apply() }

    // ---- 保留天数 ----
    var retentionDays: Int
        get() = prefs.getInt(KEY_RETENTION, 30)
        set(v) { prefs.edit().putInt(KEY_RETENTION, v).apply() }

    /**
     * Raw text as typed; ignoreList turns it into entries.
     */
    var ignoreKeywords: String
        get() = prefs.getString(KEY_IGNORE, "") ?: ""
        set(v) { prefs.edit().putString(KEY_IGNORE, v).apply() }

    /** 群聊时是否由 AI 判断「是发给我的」并入库待办（默认开）。 */
    var replyTodo: Boolean
        get() = prefs.getBoolean(KEY_REPLY_TODO, true)
        set(v) { prefs.edit().putBoolean(KEY_REPLY_TODO, v).apply() }

    // ---- 知识库（AI 按需取用） ----
    var libraryEnabled: Boolean
        get() = prefs.getBoolean(KEY_LIB_ENABLED, true)
        set(v) { prefs.edit().putBoolean(KEY_LIB_ENABLED, v).apply() }

    /** 每次对话最多注入几条片段。 */
    var libraryTopK: Int
        get() = prefs.getInt(KEY_LIB_TOPK, 4)
        set(v) { prefs.edit().putInt(KEY_LIB_TOPK, v.coerceIn(1, 8)).apply() }

    /** 知识库文档的整理结构。 */
    var libraryTree: String
        get() = prefs.getString(KEY_LIB_TREE, "") ?: ""
        set(v) { prefs.edit().putString(KEY_LIB_TREE, v).apply() }

    // ---- 语义检索（嵌入） ----
    var semanticSearch: Boolean
        get() = prefs.getBoolean(KEY_SEMANTIC, true)
        set(v) { prefs.edit().putBoolean(KEY_SEMANTIC, v).apply() }

    var embedBaseUrl: String
        get() = prefs.getString(KEY_EMBED_BASE, DEFAULT_EMBED_BASE) ?: DEFAULT_EMBED_BASE
        set(v) { prefs.edit().putString(KEY_EMBED_BASE, v.trim().trimEnd('/')).apply() }

    /** 嵌入模型名，可留空。 */
    var embedModel: String
        get() = prefs.getString(KEY_EMBED_MODEL, DEFAULT_EMBED_MODEL) ?: DEFAULT_EMBED_MODEL
        set(v) { prefs.edit().putString(KEY_EMBED_MODEL, v.trim()).apply() }

    /** 嵌入专用密钥（可留空，留空时复用识图密钥）。 */
    var embedKey: String
        get() {
            // Same decrypt-or-empty pattern as the other keys; an unreadable embedding key reads
            // as "" and so falls back to visionKey in embedKeyEffective.
            val enc = prefs.getString(KEY_EMBED_KEY_ENC, null) ?: return ""
            return runCatching { SecretBox.decrypt(enc) }
                .onFailure { Log.w(TAG, "", it) }
                .getOrDefault("")
        }
        set(v) {
            val ed = prefs.edit()
            // Same write rule as visionKey: blank removes, failed or empty encryption leaves the
            // old ciphertext.
            if (v.isBlank()) ed.remove(KEY_EMBED_KEY_ENC)
            else runCatching { SecretBox.encrypt(v.trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { ed.putString(KEY_EMBED_KEY_ENC, it) }
            ed.apply()
        }

    /** 实际用于嵌入的密钥：专用密钥优先，否则复用识图密钥。 */
    fun embedKeyEffective(): String = embedKey.ifBlank { visionKey }

    /**
     * True when either key is non-blank, e.g. embedKey "" and visionKey "abc" gives effective key
     * "abc", so true.
     */
    fun hasEmbed(): Boolean = embedKeyEffective().isNotBlank()

    // ---- 网络检索（联网接口） ----
    /** 供应商代码，如 bing / duckduckgo。 */
    var searchProvider: String
        get() = prefs.getString(KEY_SEARCH_PROVIDER, "bing") ?: "bing"
        set(v) { prefs.edit().putString(KEY_SEARCH_PROVIDER, v.trim().lowercase()).apply() }

    /**
     * Decrypted on every read, so hasSearch pays a decryption for non-free providers each time it
     * is called.
     */
    var searchKey: String
        get() {
            val enc = prefs.getString(KEY_SEARCH_KEY_ENC, null) ?: return ""
            return runCatching { SecretBox.decrypt(enc) }
                .onFailure { Log.w(TAG, "", it) }
                .getOrDefault("")
        }
        set(v) {
            val ed = prefs.edit()
            // Same blank-removes and failure-keeps-old rule as the other encrypted keys.
            if (v.isBlank()) ed.remove(KEY_SEARCH_KEY_ENC)
            else runCatching { SecretBox.encrypt(v.trim()) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { ed.putString(KEY_SEARCH_KEY_ENC, it) }
            ed.apply()
        }

    /**
     * Defaults to on; hasSearch checks this flag before anything else.
     */
    var webSearchEnabled: Boolean
        get() = prefs.getBoolean(KEY_WEB_SEARCH, true)
        set(v) { prefs.edit().putBoolean(KEY_WEB_SEARCH, v).apply() }

    /** 搜索接口地址，留空=各供应商自己的地址。 */
    var searchUrl: String
        get() = prefs.getString(KEY_SEARCH_URL, "") ?: ""
        set(v) { prefs.edit().putString(KEY_SEARCH_URL, v.trim().trimEnd('/')).apply() }

    /** 该对话的群/私聊覆盖：true=群聊 / false=私聊 / null=未覆盖。 */
    fun chatKindOverride(pkg: String, chat: String): Boolean? {
        // A blank chat name never has an override, and no lookup is done.
        if (chat.isBlank()) return null
        // All overrides share one string set whose entries encode kind, package and chat joined by
        // '|'.
        val set = prefs.getStringSet(KEY_CHAT_KINDS, emptySet()) ?: emptySet()
        return when {
            // The group form is tested first; setChatKind keeps at most one form per chat, so the
            // order matters only if both were stored some other way.
            set.contains("g|$pkg|$chat") -> true
            set.contains("c|$pkg|$chat") -> false
            else -> null
        }
    }

    /** 手动指定该对话群/私聊（null=清除覆盖）。存 "g|pkg|chat" / "c|pkg|chat"。 */
    fun setChatKind(pkg: String, chat: String, group: Boolean?) {
        if (chat.isBlank()) return
        // The set is copied into a new mutable set, because the set returned by getStringSet must
        // not be modified in place.
        val cur = prefs.getStringSet(KEY_CHAT_KINDS, emptySet())?.toMutableSet() ?: mutableSetOf()
        // Both forms are removed first, so switching group to private leaves a single entry, and
        // group == null simply clears the override.
        cur.remove("g|$pkg|$chat"); cur.remove("c|$pkg|$chat")
        if (group != null) cur.add("${if (group) "g" else "c"}|$pkg|$chat")
        prefs.edit().putStringSet(KEY_CHAT_KINDS, cur).apply()
    }

    /** 联网是否可用：bing/duckduckgo 免填密钥；其他供应商需密钥。 */
    fun hasSearch(): Boolean {
        if (!webSearchEnabled) return false
        // The comparison is exact lowercase; the setter lowercases input, so "Bing" is stored as
        // "bing" and needs no key.
        return searchProvider == "bing" || searchProvider == "duckduckgo" || searchKey.isNotBlank()
    }

    // ---- 黑/白名单（按联系人名匹配，存为按行分隔） ----
    //   建议填群聊名 / 备注（通讯录里的名字）。
    var blacklist: String
        get() = prefs.getString(KEY_BLACKLIST, "") ?: ""
        set(v) { prefs.edit().putString(KEY_BLACKLIST, v).apply() }

    /**
     * Newline-separated text, parsed by whiteList through splitLines.
     */
    var whitelist: String
        get() = prefs.getString(KEY_WHITELIST, "") ?: ""
        set(v) { prefs.edit().putString(KEY_WHITELIST, v).apply() }

    /** 黑名单条目（按行）。 */
    fun blackList(): List<String> = splitLines(blacklist)
    fun whiteList(): List<String> = splitLines(whitelist)

    /** 候选名字（标题/发送人/联系人映射）任一命中黑名单即忽略。 */
    fun isBlacklisted(vararg names: String): Boolean {
        // The blacklist is parsed once and reused for every candidate name.
        val bl = blackList()
        // For example, names ("Team Chat", "Alice") with entry "alice" match through the second
        // name.
        return names.any { n -> bl.any { hits(it, n) } }
    }

    /** 标题命中白名单即置顶。 */
    fun isPinned(chat: String): Boolean {
        val wl = whiteList()
        // An empty whitelist pins nothing, and a blank chat is never pinned.
        return wl.isNotEmpty() && !chat.isBlank() && wl.any { hits(it, chat) }
    }

    /** 一键把当前群聊拉进/移出黑名单。名单按逗号分隔，名字里带逗号的按拆开的几段记。 */
    fun addToBlacklist(chat: String) {
        // The input is split with the same separators as stored lists, so "A, B" adds two entries.
        if (chat.isBlank()) return
        val list = blackList()
        // Parts already listed are dropped case-insensitively, e.g. list ["Team A"] and input
        // "team a, Ops" leave ["Ops"].
        val parts = splitLines(chat).filterNot { p -> list.any { it.equals(p, ignoreCase = true) } }
        // Nothing is written when every part is already present.
        if (parts.isEmpty()) return
        // Assigning the property stores the joined text through its setter, e.g. "Team A\nOps".
        blacklist = (list + parts).joinToString("\n")
    }

    fun addToWhitelist(chat: String) {
        // Same split, de-duplication and write-through as addToBlacklist, applied to the
        // whitelist.
        if (chat.isBlank()) return
        val list = whiteList()
        val parts = splitLines(chat).filterNot { p -> list.any { it.equals(p, ignoreCase = true) } }
        if (parts.isEmpty()) return
        whitelist = (list + parts).joinToString("\n")
    }

    fun removeFromBlacklist(chat: String) {
        // Every part named in the input is removed case-insensitively, e.g. "ops" removes "Ops";
        // parts not in the list are ignored.
        val parts = splitLines(chat)
        blacklist = blackList().filterNot { e -> parts.any { it.equals(e, ignoreCase = true) } }.joinToString("\n")
    }

    /**
     * The separators are newline, ASCII comma and full-width comma; blank pieces are discarded
     * after trimming.
     */
    private fun splitLines(raw: String): List<String> =
        raw.split('\n', ',', '，').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Returns true on a case-insensitive exact match, or on a substring match when the entry is at
     * least two characters long.
     */
    private fun hits(entry: String, name: String): Boolean {
        val e = entry.trim(); val n = name.trim()
        // Blank entries or names never match, so a stray empty line cannot match everything.
        if (e.isEmpty() || n.isEmpty()) return false
        if (e.equals(n, ignoreCase = true)) return true
        // The two-character minimum keeps a one-letter entry like "x" from matching every name
        // containing x; it matches only "x" or "X".
        return e.length >= 2 && n.contains(e, ignoreCase = true)
    }

    // ---- PC 网关拉取 ----
    /** 是否开启「从 PC 网关每 N 分钟拉取」。默认关。 */
    var pcEnabled: Boolean
        get() = prefs.getBoolean(KEY_PC_ENABLED, false)
        set(v) { prefs.edit().putBoolean(KEY_PC_ENABLED, v).apply() }

    /** PC 网关地址，形如 http://10.66.66.1:8742 */
    var pcUrl: String
        get() = prefs.getString(KEY_PC_URL, "") ?: ""
        set(v) { prefs.edit().putString(KEY_PC_URL, v.trim().trimEnd('/')).apply() }

    /** 与 PC 端一致的口令。 */
    var pcToken: String
        get() = prefs.getString(KEY_PC_TOKEN, "") ?: ""
        set(v) { prefs.edit().putString(KEY_PC_TOKEN, v.trim()).apply() }

    /** 拉取间隔（分钟）。 */
    var pcIntervalMin: Int
        get() = prefs.getInt(KEY_PC_INTERVAL, 15)
        set(v) { prefs.edit().putInt(KEY_PC_INTERVAL, v.coerceIn(1, 240)).apply() }

    /** 上次同步到的时间戳（毫秒），作为下一次拉取的起点。 */
    var pcCursor: Long
        get() = prefs.getLong(KEY_PC_CURSOR, 0L)
        set(v) { prefs.edit().putLong(KEY_PC_CURSOR, v).apply() }

    /** 上次成功同步到手机的时间（毫秒），0 表示从未成功。 */
    var pcLastSync: Long
        get() = prefs.getLong(KEY_PC_LAST_SYNC, 0L)
        set(v) { prefs.edit().putLong(KEY_PC_LAST_SYNC, v).apply() }

    /** 上次同步的错误原因。 */
    var pcLastError: String
        get() = prefs.getString(KEY_PC_LAST_ERROR, "") ?: ""
        set(v) { prefs.edit().putString(KEY_PC_LAST_ERROR, v).apply() }

    /**
     * Only the URL and token are checked; pcEnabled is separate and is not consulted here.
     */
    fun pcConfigured(): Boolean = pcUrl.isNotBlank() && pcToken.isNotBlank()

    // ---- 检查更新（version.json 地址） ----
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL) ?: DEFAULT_UPDATE_URL
        set(v) { prefs.edit().putString(KEY_UPDATE_URL, v.trim()).apply() }

    // ---- 首次引导是否完成 ----
    var onboarded: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDED, false)
        set(v) { prefs.edit().putBoolean(KEY_ONBOARDED, v).apply() }

    /**
     * False both when no key is stored and when the stored key fails to decrypt.
     */
    fun hasApiKey(): Boolean = apiKey.isNotBlank()

    /**
     * Splits on the same three separators as splitLines, so commas and newlines both start a new
     * keyword.
     */
    fun ignoreList(): List<String> = ignoreKeywords
        .split('\n', ',', '，')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /**
     * These strings are the on-disk key names; renaming one makes the stored value unreachable and
     * the getter falls back to its default.
     */
    companion object {
        private const val TAG = "Settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_MODEL = "model"
        private const val KEY_API_KEY_ENC = "api_key_enc"
        private const val KEY_VISION_BASE = "vision_base"
        private const val KEY_VISION_MODEL = "vision_model"
        private const val KEY_VISION_KEY_ENC = "vision_key_enc"
        private const val KEY_AUTO_EXTRACT = "auto_extract"
        private const val KEY_AUTO_CONFIRM = "auto_confirm"
        private const val KEY_THRESHOLD = "threshold"
        private const val KEY_DIGEST = "digest_enabled"
        private const val KEY_DIGEST_TIME = "digest_time"
        private const val KEY_RETENTION = "retention_days"
        private const val KEY_IGNORE = "ignore_keywords"
        private const val KEY_REPLY_TODO = "reply_todo"
        private const val KEY_LIB_ENABLED = "lib_enabled"
        private const val KEY_LIB_TOPK = "lib_topk"
        private const val KEY_LIB_TREE = "lib_tree"
        private const val KEY_SEMANTIC = "semantic_search"
        private const val KEY_EMBED_BASE = "embed_base"
        private const val KEY_EMBED_MODEL = "embed_model"
        private const val KEY_EMBED_KEY_ENC = "embed_key_enc"
        private const val KEY_BLACKLIST = "blacklist"
        private const val KEY_WHITELIST = "whitelist"
        private const val KEY_PC_ENABLED = "pc_enabled"
        private const val KEY_PC_URL = "pc_url"
        private const val KEY_PC_TOKEN = "pc_token"
        private const val KEY_PC_INTERVAL = "pc_interval"
        private const val KEY_PC_CURSOR = "pc_cursor"
        private const val KEY_PC_LAST_SYNC = "pc_last_sync"
        private const val KEY_PC_LAST_ERROR = "pc_last_error"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_ONBOARDED = "onboarded"
        private const val KEY_SEARCH_PROVIDER = "search_provider"
        private const val KEY_SEARCH_KEY_ENC = "search_key_enc"
        private const val KEY_WEB_SEARCH = "web_search"
        private const val KEY_SEARCH_URL = "search_url"
        private const val KEY_CHAT_KINDS = "chat_kinds"

        // 默认值（只需填密钥）
        const val DEFAULT_BASE_URL = "https://api.deepseek.com"
        const val DEFAULT_MODEL = "deepseek-chat"
        // 检查更新的默认地址，可在设置里修改
        const val DEFAULT_UPDATE_URL = "https://updates.example/software/version.json"
        const val DEFAULT_VISION_BASE = "https://api.siliconflow.cn/v1"
        const val DEFAULT_VISION_MODEL = "Qwen/Qwen2.5-VL-72B-Instruct"
        // 语义检索默认走硅基嵌入接口；模型名默认留空。
        const val DEFAULT_EMBED_BASE = "https://api.siliconflow.cn/v1"
        /**
         * An empty default means embedModel reads "" until the user sets a model name.
         */
        const val DEFAULT_EMBED_MODEL = ""
    }
}
