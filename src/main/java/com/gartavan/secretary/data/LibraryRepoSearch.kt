/*
 * Returns up to limit hits: semantic results alone when at least min(2, limit) arrive, otherwise
 * semantic hits followed by keyword hits, with duplicates removed.
 */
package com.gartavan.secretary.data

// ---------- 检索：有嵌入时先语义召回，不足时再补关键词并去重合并；无嵌入仅关键词 ----------
internal suspend fun LibraryRepo.search(query: String, limit: Int): List<LibHit> {
    val q = query.trim()
    if (q.length < 2) return emptyList()
    val semantic = if (settings.semanticSearch && settings.hasEmbed()) {
        runCatching { semanticSearch(q, limit) }.getOrElse { emptyList() }
    } else emptyList()
    // 语义结果已有 min(2, limit) 条就直接返回，不再跑关键词
    if (semantic.size >= minOf(2, limit)) return semantic
    val keyword = keywordSearch(q, limit)
    if (semantic.isEmpty()) return keyword
    val seen = HashSet<String>()
    val merged = ArrayList<LibHit>()
    for (h in semantic + keyword) {
        // Two hits match when their document name and first 40 text characters agree, and the
        // earlier semantic hit is kept.
        val k = h.docName + "#" + h.text.take(40)
        if (seen.add(k)) merged += h
        if (merged.size >= limit) break
    }
    return merged
}
