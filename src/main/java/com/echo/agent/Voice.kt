package com.echo.agent

/** Форматы звука. */
object Voice {
    const val RATE = 16000              // частота PCM
    /**
     * 16000 Hz × 0.02 s = 320; change this together with RATE.
     */
    const val FRAME = 320               // 20 мс в сэмплах
    const val BITRATE = 24000
}
