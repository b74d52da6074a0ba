package com.gartavan.secretary.data

/** 资料库中的一份文档 */
data class LibDoc(val id: Long, val name: String, val size: Long, val chunks: Int, val addedAt: Long,
                  val pinned: Boolean = false)  // 置顶
