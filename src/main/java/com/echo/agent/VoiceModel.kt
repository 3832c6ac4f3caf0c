package com.echo.agent

import org.json.JSONObject

/** Голосовая модель, с которой говорит шлюз. */
interface VoiceModel {
    fun start(instructions: String, tools: List<Tool>, events: ModelEvents)
    /** Начало реплики участника [who]. */
    fun personStart(who: String)
    fun personAudio(pcm16k: ShortArray)
    fun personEnd()
    /** Сообщение стороны, не связанное с аудио. */
    fun event(text: String)
    fun toolResult(id: String, name: String, result: JSONObject, reply: Boolean = true)
    /** Подменить инструкции без обрыва разговора. */
    fun updateInstructions(instructions: String) {}
    fun close()
}
