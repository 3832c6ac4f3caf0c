package com.echo.agent

import org.json.JSONObject

/** События голосовой модели. */
interface ModelEvents {
    /** PCM-чанк ответа. */
    fun onSpeech(pcm: ShortArray)

    /** Ответ сказан целиком — можно снова слушать. */
    fun onReplyDone()

    /** Голосовой ответ прерван. */
    fun onInterrupted() {}

    /** Модель вызвала инструмент: id вызова, имя и аргументы. */
    fun onToolCall(id: String, name: String, args: JSONObject)

    /** Распознанная речь пользователя. */
    fun onHeard(text: String) {}

    /** Расшифровка того, что модель сказала вслух. */
    fun onSaid(text: String) {}
}
