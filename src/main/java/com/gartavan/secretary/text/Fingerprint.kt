/*
 * Builds a 40-character lowercase hex SHA-1 key from an event's trimmed title, start minute and
 * trimmed location, so equal fields in the same minute give the same key.
 */
package com.gartavan.secretary.text

import java.security.MessageDigest

object Fingerprint {

    /** SHA-1 hex of title + minute-bucketed startAt + location. */
    fun of(title: String, startAt: Long, location: String): String {
        // Millisecond integer division: 120000 and 120059 both land in bucket 2.
        val bucket = startAt / 60000
        val key = "${title.trim()}|$bucket|${location.trim()}"
        return sha1(key)
    }

    fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Bytes are signed, so masking maps -1 to 255 ("ff"), and the padding below turns 10
            // into "0a".
            val v = b.toInt() and 0xff
            if (v < 16) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }
}
