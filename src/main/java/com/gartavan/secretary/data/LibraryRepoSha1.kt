package com.gartavan.secretary.data

// 字节 → 十六进制（SHA-1 用）
internal val sha1ByteHex: (Byte) -> CharSequence = { String.format("%02x", it) }
