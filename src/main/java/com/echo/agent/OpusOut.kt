package com.echo.agent

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal

/** PCM 16 кГц моно → Opus-кадр (VOIP, 20 мс на кадр). */
class OpusOut {
    private val encoder = OpusEncoder(Voice.RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        bitrate = Voice.BITRATE
        signalType = OpusSignal.OPUS_SIGNAL_VOICE
    }
    /**
     * The output buffer is reused, so encode returns a copy of the n bytes written.
     */
    private val out = ByteArray(4000)

    /** encode берёт фиксированное окно: ровно 320 сэмплов (20 мс @ 16 кГц). */
    fun encode(pcm: ShortArray): ByteArray {
        // Only the first 320 samples are encoded. Any beyond that are ignored.
        val n = encoder.encode(pcm, 0, Voice.FRAME, out, 0, out.size)
        return out.copyOf(n)
    }

    /** Новый сеанс: кодек с нуля. */
    fun reset() = encoder.resetState()
}
