/*
 * Classifies a chat as group or private and spots the user's own messages, using only sender
 * names, the chat name and message text. The object keeps no state, so every call stands alone.
 * looksGroup relies on samePerson's loose name match, and it also checks any sender prefix that
 * Heuristics.splitSender finds in the text.
 */
package com.gartavan.secretary.text

/**
 * Heuristics for telling group chats from private ones and for spotting
 * the user's own messages, based only on the names and texts at hand.
 */
object ChatKind {
    private val SELF_NAMES = setOf("我", "自己", "本人", "你", "me", "myself")

    /** Whether the sender name refers to the user. */
    fun isSelfSender(sender: String): Boolean =
        sender.trim().lowercase() in SELF_NAMES

    /** Text starts with "你:" / "我:" indicating that the self has spoken */
    fun isSelfText(text: String): Boolean {
        // Leading whitespace is ignored, and both the ASCII colon and the full-width colon count,
        // so "  我：hi" is treated as self text.
        val t = text.trimStart()
        return t.startsWith("你:") || t.startsWith("你：") ||
            t.startsWith("我:") || t.startsWith("我：")
    }

    /**
     * Heuristic: whether the current chat is a group
     *  - at least two distinct senders
     *  - a single sender that is not the chat partner
     *  - a "sender:" prefix in the text that is not the chat partner
     */
    fun looksGroup(chat: String, senders: Collection<String>, text: String): Boolean {
        // Names are trimmed, blank ones are dropped and duplicates collapse, so [" Ann", "Ann",
        // ""] gives a single sender.
        val distinct = senders.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (distinct.size >= 2) return true
        // A lone sender who does not loosely match the chat name means someone other than the
        // partner spoke; for example, chat "Ann" with sender "Bob" counts as a group.
        if (distinct.size == 1 &&
            chat.isNotBlank() &&
            !samePerson(distinct.first(), chat)
        ) return true
        val m = Heuristics.splitSender(text)
        return m != null && chat.isNotBlank() && !samePerson(m.first, chat)
    }

    fun looksLikeGroupName(chat: String): Boolean {
        val s = chat.trim()
        if (s.isEmpty()) return false
        if (s.contains("群聊") || s.contains("群组")) return true
        // The name ends with a (number) or brackets already containing the number: common format for group names
        return Regex("[（(]\\s*\\d+\\s*[)）]\\s*$").containsMatchIn(s)
    }

    /** Loose match: equal after trimming, or one name contains the other */
    private fun samePerson(a: String, b: String): Boolean {
        val x = a.trim(); val y = b.trim()
        if (x.isEmpty() || y.isEmpty()) return false
        // Containment makes "Ann" and "Anna" the same person. An empty name never matches
        // anything.
        return x == y || x.contains(y) || y.contains(x)
    }
}
