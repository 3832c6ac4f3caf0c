/*
 * Rejects replayed or stale frames. For each transmission id it keeps the highest counter accepted
 * so far, for at most 64 transmissions.
 */
package com.echo.client.crypto

/** Отсекает повторы: в каждой передаче принимается только кадр с номером больше прежнего. */
class ReplayGuard {
    enum class Verdict { OK, REPEAT, OLD }

    /** id передачи → последний принятый номер; помнит последние 64 передачи. */
    private val last = object : LinkedHashMap<Long, Int>() {
        // A plain LinkedHashMap keeps insertion order, so adding a 65th transmission evicts the
        // one first seen. An evicted id counts as new again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Int>?) = size > 64
    }

    @Synchronized
    fun check(header: ChannelCrypto.Header): Verdict {
        // An unseen id starts at -1, so counter 0 is accepted. If 5 was last accepted, 6 is OK, 5
        // is REPEAT and 3 is OLD.
        val prev = last[header.txId] ?: -1
        return when {
            header.counter > prev -> { last[header.txId] = header.counter; Verdict.OK }
            header.counter == prev -> Verdict.REPEAT
            else -> Verdict.OLD
        }
    }
}
