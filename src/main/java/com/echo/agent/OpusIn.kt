package com.echo.agent

import io.github.jaredmdobson.concentus.OpusDecoder

/** Opus-кадр → PCM 16 кГц, моно. */
class OpusIn {
    private val decoder = OpusDecoder(Voice.RATE, 1)
    /**
     * Holds 1920 samples, which is 120 ms at 16 kHz, the longest Opus frame.
     */
    private val pcm = ShortArray(1920)

    /** null, если кадр не декодируется. */
    fun decode(frame: ByteArray): ShortArray? = try {
        val n = decoder.decode(frame, 0, frame.size, pcm, 0, pcm.size, false)
        // The buffer is reused, so the caller gets a copy.
        pcm.copyOf(n)
    } catch (e: Exception) {
        null
    }

    /** Новый сеанс: декодер с нуля. */
    fun reset() = decoder.resetState()
}
