// Заглушка серверов голосовых моделей: Gemini Live (BidiGenerateContent) и Yandex Realtime
// на одном порту, по путям настоящих адресов. Принимает настройки сессии, на конец хода отвечает
// тем же звуком, что получил, на текстовую реплику — коротким тоном; печатает тексты, новые
// инструкции и результаты инструментов. Строка `call <инструмент> <json>` на stdin шлёт вызов
// инструмента во все открытые сессии.
package com.echo.stubs

import com.echo.agent.Pcm
import com.echo.agent.Resampler
import com.echo.agent.log
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object ModelServer {
    const val GEMINI = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
    const val YANDEX = "/v1/realtime/openai"

    private val sessions = CopyOnWriteArrayList<Session>()
    private var calls = 0

    fun run(port: Int) {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                // Only the path is matched, and neither the query string nor the headers are read,
                // so no API key is needed; Gemini Live rejects connections that have none.
                GEMINI -> MockResponse().withWebSocketUpgrade(Gemini())
                YANDEX -> MockResponse().withWebSocketUpgrade(Yandex())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("модели: gemini.url=ws://127.0.0.1:$port$GEMINI")
        log("        yandex.url=ws://127.0.0.1:$port$YANDEX")
        log("вызов инструмента: call <имя> <json>, например call notes {}")
        System.`in`.bufferedReader().forEachLine { line ->
            val p = line.trim().split(Regex("\\s+"), 3)
            if (p.size >= 2 && p[0] == "call") {
                val args = try { JSONObject(p.getOrElse(2) { "{}" }) } catch (e: Exception) { log("не JSON: ${p[2]}"); return@forEachLine }
                val id = "call-${++calls}"
                if (sessions.isEmpty()) log("нет открытых сессий")
                sessions.forEach { it.call(id, p[1], args) }
            }
        }
        Thread.currentThread().join()
    }

    /** Тон 660 Гц, 0.3 с: ответ на текстовую реплику. */
    private fun tone(rate: Int) = ShortArray(rate * 3 / 10) { (6000 * sin(2 * Math.PI * 660 * it / rate)).toInt().toShort() }

    private fun b64(pcm: ShortArray): String = Base64.getEncoder().encodeToString(Pcm.toBytes(pcm))

    private fun pcm(data: String): ShortArray = Pcm.fromBytes(Base64.getDecoder().decode(data))

    /** Одна сессия модели; звук копится, пока идёт ход. */
    private abstract class Session(val name: String) : WebSocketListener() {
        lateinit var ws: WebSocket
        val heard = ByteArrayOutputStream()   // PCM хода
        var received = 0L                      // токенов на вход: 25 на секунду звука, 1 на 4 символа текста

        abstract fun call(id: String, tool: String, args: JSONObject)
        abstract fun handle(m: JSONObject)

        fun send(o: JSONObject) = ws.send(o.toString())
        fun audio(pcm: ShortArray, rate: Int) { heard.write(Pcm.toBytes(pcm)); received += pcm.size * 25L / rate }
        fun text(t: String) { received += t.length / 4 + 1 }
        fun took(): ShortArray = Pcm.fromBytes(heard.toByteArray()).also { heard.reset() }

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; sessions.add(this); log("$name: сессия открыта") }
        override fun onMessage(webSocket: WebSocket, text: String) {
            handle(try { JSONObject(text) } catch (e: Exception) { return })
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); closed() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()
        private fun closed() { if (sessions.remove(this)) log("$name: сессия закрыта") }
    }

    private class Gemini : Session("Gemini") {
        private var started = false

        override fun handle(m: JSONObject) {
            m.optJSONObject("setup")?.let { s ->
                val tools = s.optJSONArray("tools")?.optJSONObject(0)?.optJSONArray("functionDeclarations")?.length() ?: 0
                log("Gemini: setup ${s.optString("model")}, голос ${s.optJSONObject("generationConfig")?.optJSONObject("speechConfig")
                    ?.optJSONObject("voiceConfig")?.optJSONObject("prebuiltVoiceConfig")?.optString("voiceName")}, инструментов $tools")
                text(s.optJSONObject("systemInstruction")?.toString() ?: "")
                send(JSONObject().put("setupComplete", JSONObject()))
            }
            m.optJSONObject("clientContent")?.let { c ->
                val turn = c.optJSONArray("turns")?.optJSONObject(0) ?: return@let
                val t = turn.optJSONArray("parts")?.optJSONObject(0)?.optString("text") ?: ""
                text(t)
                when {
                    turn.optString("role") == "system" -> log("Gemini: новые инструкции (${t.length} символов): ${t.takeLast(300)}")
                    c.optBoolean("turnComplete") -> { log("Gemini: текст: $t"); answer(tone(24_000), "тон в ответ на текст") }
                    else -> log("Gemini: реплика: $t")
                }
            }
            m.optJSONObject("realtimeInput")?.let { r ->
                if (r.has("activityStart")) { started = true; took() }
                // Input audio is always taken as 16 kHz, and the rate in the mimeType the client
                // sends is ignored.
                r.optJSONObject("audio")?.let { audio(pcm(it.optString("data")), 16_000) }
                // A turn ends only on an explicit activityEnd that follows activityStart. The stub
                // detects no speech by itself, unlike Gemini Live, which finds turn ends on its
                // own by default.
                if (r.has("activityEnd") && started) {
                    started = false
                    val pcm = took()
                    val ms = pcm.size / 16
                    log("Gemini: ход окончен, получено $ms мс звука — отвечаю им же")
                    send(JSONObject().put("serverContent", JSONObject().put("inputTranscription", JSONObject().put("text", "получено $ms мс звука"))))
                    // The reply is the turn's own audio resampled to 24 kHz instead of generated
                    // speech. The input transcription sent just before it only states how long the
                    // audio was.
                    answer(Resampler(16_000, 24_000).process(pcm), "повторяю $ms мс")
                }
            }
            m.optJSONObject("toolResponse")?.optJSONArray("functionResponses")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let {
                    log("Gemini: результат ${it.optString("name")} (${it.optString("id")}): ${it.opt("response")}")
                    text(it.toString())
                }
            }
        }

        /** Ответ голосом 24 кГц кусками по 100 мс, с расшифровкой и расходом токенов. */
        private fun answer(pcm: ShortArray, said: String) {
            for (i in pcm.indices step 2400) send(JSONObject().put("serverContent", JSONObject().put("modelTurn", JSONObject()
                .put("parts", JSONArray().put(JSONObject().put("inlineData", JSONObject()
                    .put("mimeType", "audio/pcm;rate=24000").put("data", b64(pcm.copyOfRange(i, minOf(i + 2400, pcm.size))))))))))
            send(JSONObject().put("serverContent", JSONObject().put("outputTranscription", JSONObject().put("text", said))))
            send(JSONObject().put("serverContent", JSONObject().put("turnComplete", true))
                .put("usageMetadata", JSONObject().put("promptTokenCount", received).put("responseTokenCount", pcm.size * 25 / 24_000)))
            received = 0
        }

        /**
         * A tool call comes only from a call line on stdin, never from the model's own choice.
         */
        override fun call(id: String, tool: String, args: JSONObject) {
            send(JSONObject().put("toolCall", JSONObject().put("functionCalls",
                JSONArray().put(JSONObject().put("id", id).put("name", tool).put("args", args)))))
        }
    }

    private class Yandex : Session("Yandex") {
        private var rate = 44_100
        private var committed = ShortArray(0)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            send(JSONObject().put("type", "session.created").put("session", JSONObject().put("id", "stub-${hashCode()}")))
        }

        override fun handle(m: JSONObject) {
            when (m.optString("type")) {
                "session.update" -> {
                    val s = m.optJSONObject("session") ?: JSONObject()
                    s.optJSONObject("audio")?.optJSONObject("input")?.optJSONObject("format")?.optInt("rate")?.takeIf { it > 0 }?.let { rate = it }
                    val tools = s.optJSONArray("tools")?.length()
                    if (tools != null) log("Yandex: настройки, $rate Гц, голос ${s.optJSONObject("audio")?.optJSONObject("output")?.optString("voice")}, инструментов $tools")
                    else log("Yandex: новые инструкции (${s.optString("instructions").length} символов): ${s.optString("instructions").takeLast(300)}")
                    text(s.optString("instructions"))
                    send(JSONObject().put("type", "session.updated").put("session", s))
                }
                "conversation.item.create" -> {
                    val item = m.optJSONObject("item") ?: return
                    if (item.optString("type") == "function_call_output") log("Yandex: результат (${item.optString("call_id")}): ${item.optString("output")}")
                    else log("Yandex: текст: ${item.optJSONArray("content")?.optJSONObject(0)?.optString("text")}")
                    text(item.toString())
                }
                "input_audio_buffer.append" -> audio(pcm(m.optString("audio")), rate)
                "input_audio_buffer.commit" -> {
                    committed = took()
                    val ms = committed.size * 1000L / rate
                    log("Yandex: ход окончен, получено $ms мс звука")
                    // A fixed line giving the audio's length stands in for recognized speech.
                    send(JSONObject().put("type", "conversation.item.input_audio_transcription.completed").put("transcript", "получено $ms мс звука"))
                }
                "response.create" -> {
                    // Есть звук хода — отвечаем им же, иначе коротким тоном.
                    val echo = committed.isNotEmpty()
                    // Text items never shape the answer: if no audio was committed, the reply is a
                    // tone.
                    val pcm = if (echo) committed else tone(rate)
                    committed = ShortArray(0)
                    for (i in pcm.indices step rate / 10) send(JSONObject().put("type", "response.output_audio.delta")
                        .put("delta", b64(pcm.copyOfRange(i, minOf(i + rate / 10, pcm.size)))))
                    send(JSONObject().put("type", "response.output_audio_transcript.done").put("transcript", if (echo) "повторяю ${pcm.size * 1000L / rate} мс" else "тон в ответ на текст"))
                    send(JSONObject().put("type", "response.done").put("response", JSONObject().put("status", "completed")
                        .put("usage", JSONObject().put("input_tokens", received).put("output_tokens", pcm.size * 25L / rate))))
                    received = 0
                }
            }
        }

        override fun call(id: String, tool: String, args: JSONObject) {
            // The function call is sent unprompted, outside any response the client asked for.
            send(JSONObject().put("type", "response.output_item.done").put("item", JSONObject().put("type", "function_call")
                .put("call_id", id).put("name", tool).put("arguments", args.toString())))
        }
    }
}
