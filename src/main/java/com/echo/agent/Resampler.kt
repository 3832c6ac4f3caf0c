package com.echo.agent

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Потоковый ресемплер с оконным sinc-фильтром: при понижении частоты
 * фильтр подавляет алиасинг.
 */
class Resampler(private val from: Int, private val to: Int) {
    private val step = from.toDouble() / to      // во сколько раз передвигаемся по входу
    private val cutoff = 0.475 * minOf(from, to) / from  // частота среза в долях входной частоты
    private val gain = 2 * cutoff
    /**
     * For 48000 to 16000: step is 3, cutoff is about 0.158, and half is 72 taps on each side.
     */
    private val half = if (from > to) (24 * step).toInt() else 24
    private var buf = DoubleArray(half)          // левый запас под фильтр
    /**
     * pos is fractional and carries across calls, so chunk edges add no jitter.
     */
    private var pos = half.toDouble()            // позиция в буфере

    fun process(input: ShortArray): ShortArray {
        // Returns the same array, not a copy.
        if (from == to) return input
        buf = buf + DoubleArray(input.size) { input[it].toDouble() }
        val out = ArrayList<Short>((input.size / step).toInt() + 2)
        while (pos + half < buf.size) {          // выдаём отсчёт, только когда справа хватает запаса
            val c = pos.toInt()
            var s = 0.0
            for (k in (c - half + 1)..(c + half)) {
                if (k < 0) continue
                val x = pos - k
                // sinc по частоте среза (в единицах входной частоты)
                val sinc = if (x == 0.0) gain else sin(2 * PI * cutoff * x) / (PI * x)
                val w = 0.5 + 0.5 * cos(PI * x / half)  // окно Ханна
                s += buf[k] * sinc * w
            }
            out.add(s.coerceIn(-32768.0, 32767.0).toInt().toShort())
            pos += step
        }
        // Keeps half samples to the left of pos so the next call's filter has its history.
        val cut = (pos.toInt() - half).coerceAtLeast(0)
        if (cut > 0) {                           // подрезаем буфер, храним лишь окно фильтра
            buf = buf.copyOfRange(cut, buf.size)
            pos -= cut
        }
        return out.toShortArray()
    }
}
