/*
 * Connects a voice conversation to the Gemini Live bidirectional WebSocket. start builds one setup
 * message from the instructions, tools, voice and search flag, and keeps it. connect sends that
 * setup each time a socket opens, so every session, including one opened after a reconnect, begins
 * with the current setup. The caller's methods turn speech, events and tool results into
 * clientContent, realtimeInput or toolResponse frames on the current socket; these are dropped
 * while no socket exists. handle parses incoming frames, resamples the model's audio, collects
 * transcripts until turnComplete and passes everything to ModelEvents. After a drop, a new session
 * opens 3 s later unless close has run.
 */
package com.echo.agent

import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Голосовая модель поверх Gemini Live API (BidiGenerateContent, ключ API в параметре key). */
class GeminiLive(
    private val apiKey: String,
    private val model: String,
    private val voice: String,
    private val search: Boolean,
    private val url: String,
) : VoiceModel {
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so a long silence on the live socket is
     * not treated as a failure.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * Both lateinit fields are set only in start, so start must run before updateInstructions or
     * before any frame reaches handle.
     */
    private lateinit var events: ModelEvents
    private lateinit var setup: JSONObject   // заготовка setup — её же шлём первой в каждой сессии
    /**
     * This is null during the 3 s gap after a drop, and send then skips the frame. It is volatile
     * because listener threads and caller threads both read it.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false   // мы сами закрыли диалог: реконнекта быть не должно

    /**
     * Model audio arrives as 24 kHz PCM and leaves through onSpeech at Voice.RATE.
     */
    private val down = Resampler(24_000, Voice.RATE)   // модель говорит 24 кГц
    /**
     * handle appends to both buffers piece by piece, and flush empties them at turnComplete.
     */
    private val heard = StringBuilder()   // расшифровка реплики человека, по кускам
    private val said = StringBuilder()    // расшифровка ответа модели
    private val usage = Usage("Gemini")

    override fun start(instructions: String, tools: List<Tool>, events: ModelEvents) {
        this.events = events
        // Ход отмечаем сами (activityStart/activityEnd), поэтому автоматическое распознавание активности выключено.
        val t = JSONArray().put(JSONObject().put("functionDeclarations", JSONArray(tools.map {
            JSONObject().put("name", it.name).put("description", it.description).put("parameters", it.parameters)
        })))
        if (search) t.put(JSONObject().put("googleSearch", JSONObject()))
        // The setup is kept in a field rather than sent directly, because each reconnect must send
        // it again and updateInstructions rewrites its systemInstruction.
        setup = JSONObject()
            .put("model", model)
            .put("generationConfig", JSONObject()
                .put("responseModalities", JSONArray().put("AUDIO"))
                .put("speechConfig", JSONObject().put("voiceConfig", JSONObject()
                    .put("prebuiltVoiceConfig", JSONObject().put("voiceName", voice)))))
            .put("systemInstruction", text("system", instructions))
            .put("tools", t)
            .put("realtimeInputConfig", JSONObject()
                .put("automaticActivityDetection", JSONObject().put("disabled", true)))
            .put("inputAudioTranscription", JSONObject())
            .put("outputAudioTranscription", JSONObject())
        connect()
    }

    // setup принимается только первым сообщением сессии: в идущий разговор новые инструкции
    // идут системной репликой, а в заготовку — для следующей сессии.
    override fun updateInstructions(instructions: String) {
        setup.put("systemInstruction", text("system", instructions))
        turn("system", instructions, false)
    }

    /**
     * A failure callback can fire before newWebSocket returns. reconnect synchronizes on the same
     * instance, so it waits until ws holds that socket, sees ws === old, and still schedules a
     * retry.
     */
    @Synchronized private fun connect() {
        ws = client.newWebSocket(
            Request.Builder()
                .url("$url?key=${URLEncoder.encode(apiKey, "UTF-8")}")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The setup must be the first message of the session. It carries whatever
                    // instructions are stored at the moment the socket opens.
                    webSocket.send(JSONObject().put("setup", setup).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                // Сервер шлёт JSON и бинарными кадрами.
                override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) = handle(bytes.utf8())
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // The server's close is answered with a normal close (1000) before a retry is
                    // scheduled.
                    log("Gemini закрыл сессию: $code $reason"); webSocket.close(1000, null)
                    reconnect(webSocket)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    log("Gemini: обрыв: ${t.message}${response?.let { " (HTTP ${it.code})" } ?: ""}"); reconnect(webSocket)
                }
            })
    }

    // Поднимаем сессию заново через 3 с, пока диалог не завершён нами. История прошлой сессии теряется.
    @Synchronized private fun reconnect(old: WebSocket) {
        // The ws === old check lets only the first callback for the current socket schedule a
        // retry. A second callback for the same socket (for example onClosing then onFailure) or a
        // late callback from an older socket is ignored. closed stops retries after close.
        if (!closed && ws === old) {
            ws = null
            Thread {
                Thread.sleep(3_000)
                // closed is checked again after the sleep, because close may run during the 3 s
                // wait.
                if (!closed) { log("Gemini: новая сессия (история прошлой потеряна)"); connect() }
            }.start()
        }
    }

    // Разбор кадров сервера.
    private fun handle(text: String) {
        // Frames that are not JSON are ignored.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        if (m.has("setupComplete")) log("Gemini: настройки приняты")
        m.optJSONObject("serverContent")?.let { c ->
            c.optJSONObject("inputTranscription")?.optString("text")?.let { heard.append(it) }
            c.optJSONObject("outputTranscription")?.optString("text")?.let { said.append(it) }
            val parts = c.optJSONObject("modelTurn")?.optJSONArray("parts") ?: JSONArray()
            for (i in 0 until parts.length()) {
                // Parts without inlineData are skipped. Each audio part is decoded from base64 to
                // 16-bit samples and then resampled. An empty result is not forwarded.
                val d = parts.optJSONObject(i)?.optJSONObject("inlineData")?.optString("data") ?: continue
                val pcm = down.process(Pcm.fromBytes(Base64.getDecoder().decode(d)))
                if (pcm.isNotEmpty()) events.onSpeech(pcm)
            }
            if (c.optBoolean("interrupted")) events.onInterrupted()
            // Both transcripts are flushed before onReplyDone, so listeners receive heard text,
            // then said text, then the end of the reply.
            if (c.optBoolean("turnComplete")) {
                flush(heard, events::onHeard)
                flush(said, events::onSaid)
                events.onReplyDone()
            }
        }
        m.optJSONObject("toolCall")?.optJSONArray("functionCalls")?.let { calls ->
            for (i in 0 until calls.length()) {
                val c = calls.getJSONObject(i)
                // A call without args gets an empty object, so tool handlers always receive a
                // JSONObject.
                events.onToolCall(c.optString("id"), c.optString("name"), c.optJSONObject("args") ?: JSONObject())
            }
        }
        // Missing token counts count as 0 and are added to the running totals that close reports.
        m.optJSONObject("usageMetadata")?.let { usage.add(it.optInt("promptTokenCount"), it.optInt("responseTokenCount")) }
        m.optJSONObject("goAway")?.let { log("Gemini: сервер скоро закроет сессию (${it.opt("timeLeft")})") }
    }

    /**
     * The text is trimmed and the buffer cleared whatever the result. The callback runs only when
     * something other than whitespace was collected.
     */
    private fun flush(b: StringBuilder, to: (String) -> Unit) {
        val t = b.toString().trim()
        b.setLength(0)
        if (t.isNotEmpty()) to(t)
    }

    private fun send(o: JSONObject) { ws?.send(o.toString()) }

    private fun text(role: String, text: String) =
        JSONObject().put("role", role).put("parts", JSONArray().put(JSONObject().put("text", text)))

    /** Реплика в разговор; [complete] — просить ответ. */
    private fun turn(role: String, text: String, complete: Boolean) = send(JSONObject().put("clientContent", JSONObject()
        .put("turns", JSONArray().put(text(role, text))).put("turnComplete", complete)))

    private fun realtime(input: JSONObject) = send(JSONObject().put("realtimeInput", input))

    override fun personStart(who: String) {
        // The speaker's label goes into the context as a user turn that asks for no reply, just
        // before the audio it describes.
        turn("user", who, false)
        // Automatic activity detection is off in setup, so activityStart and activityEnd alone
        // mark where the person's turn begins and ends.
        realtime(JSONObject().put("activityStart", JSONObject()))
    }

    override fun personAudio(pcm16k: ShortArray) {
        // The samples are sent as base64 PCM, and the mimeType states Voice.RATE as the rate.
        realtime(JSONObject().put("audio", JSONObject()
            .put("data", Base64.getEncoder().encodeToString(Pcm.toBytes(pcm16k)))
            .put("mimeType", "audio/pcm;rate=${Voice.RATE}")))
    }

    override fun personEnd() = realtime(JSONObject().put("activityEnd", JSONObject()))

    /**
     * turnComplete true asks the model to answer the event.
     */
    override fun event(text: String) = turn("user", text, true)

    override fun toolResult(id: String, name: String, result: JSONObject, reply: Boolean) {
        // Без ответа вслух — результат молча ложится в контекст.
        val r = JSONObject().put("id", id).put("name", name).put("response", result)
        // SILENT scheduling adds the result to the context without starting a spoken reply.
        if (!reply) r.put("scheduling", "SILENT")
        send(JSONObject().put("toolResponse", JSONObject().put("functionResponses", JSONArray().put(r))))
    }

    /**
     * closed is set before the socket closes, so the onClosing that follows does not reconnect.
     */
    override fun close() { closed = true; ws?.close(1000, null); usage.report() }
}
