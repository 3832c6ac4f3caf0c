/*
 * Converts 16-bit samples to and from little-endian byte pairs, low byte first.
 */
package com.echo.agent

object Pcm {
    fun toBytes(s: ShortArray): ByteArray {
        val b = ByteArray(s.size * 2)
        for (i in s.indices) {
            b[2 * i] = s[i].toByte()
            b[2 * i + 1] = (s[i].toInt() shr 8).toByte()
        }
        return b
    }

    fun fromBytes(b: ByteArray): ShortArray {
        // An odd trailing byte is ignored.
        val s = ShortArray(b.size / 2)
        for (i in s.indices) {
            s[i] = ((b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)).toShort()
        }
        return s
    }
}
