package com.gartavan.secretary.data

/** 资料库中的一份文档 */
data class LibDoc(val id: Long, val name: String, val size: Long, val chunks: Int, val addedAt: Long,
                  val pinned: Boolean = false,  // 置顶
                  val uri: String,              // 来源；空 = 已断开
                  val status: String)           // ok / missing / failed
