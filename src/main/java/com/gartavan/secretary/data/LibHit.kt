package com.gartavan.secretary.data

/** 素材库检索命中：所属素材 + 命中片段 + 相似度 */
data class LibHit(val docName: String, val text: String, val score: Double)
