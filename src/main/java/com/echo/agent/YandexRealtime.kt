/*
 * Connects a voice dialog to a realtime speech model over a WebSocket that speaks an OpenAI-style
 * JSON event protocol. start builds the session settings and opens the socket, and onOpen sends
 * those settings. Incoming frames pass through handle, which resamples audio to Voice.RATE and
 * passes transcripts, speech, tool calls and reply completion to ModelEvents. The outgoing methods
 * send frames on the current socket, and a frame is dropped with no error while no socket is set.
 * start must run before updateInstructions and before any frame arrives, because events and
 * session are lateinit.
 */
package com.echo.agent

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** Голосовая модель поверх Realtime API Yandex AI Studio (OpenAI-совместимый протокол,
 *  ключ API, каталог, модель gpt://<каталог>/<модель>). */
class YandexRealtime(
    private val apiKey: String,
    private val folder: String,
    private val model: String,
    private val voice: String,
    private val rate: Int,
    private val role: String? = null,
    private val url: String,
) : VoiceModel {
    /**
     * A read timeout of zero turns the read timeout off, so the client does not drop the socket
     * during long quiet stretches between turns.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private lateinit var events: ModelEvents
    private lateinit var session: JSONObject   // заготовка session.update — её же шлём повторно на реконнекте
    /**
     * Volatile because connect and reconnect write it on OkHttp and reconnect threads while the
     * send methods read it; it is null between a drop and the next connect.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false   // мы сами закрыли диалог: реконнекта быть не должно

    /**
     * up converts outgoing audio from Voice.RATE to the model rate, and down converts the model's
     * audio back; personStart replaces up.
     */
    private var up = Resampler(Voice.RATE, rate)
    private var down = Resampler(rate, Voice.RATE)
    /**
     * Set by the first audio delta of a response; response.done reads it to decide whether to
     * report a finished reply, then clears it.
     */
    private var replying = false
    private val calls = HashSet<String>()   // function-call'ы ответа, ждущие результата
    private val usage = Usage("Yandex")   // расход токенов по кадрам response.done

    override fun start(instructions: String, tools: List<Tool>, events: ModelEvents) {
        this.events = events
        // Передачу хода делаем сами (commit + явный response.create), поэтому turn_detection выключен.
        // Инструменты идут плоско: имя и параметры прямо в объекте с type "function".
        session = JSONObject()
            .put("type", "realtime")
            .put("instructions", instructions)
            .put("output_modalities", JSONArray().put("audio"))
            .put("audio", JSONObject()
                .put("input", JSONObject()
                    .put("format", JSONObject().put("type", "audio/pcm").put("rate", rate))
                    .put("turn_detection", JSONObject.NULL))
                .put("output", JSONObject()
                    .put("format", JSONObject().put("type", "audio/pcm").put("rate", rate))
                    .put("voice", voice)
                    .apply { role?.let { put("role", it) } }))
            .put("tool_choice", "auto")
            .put("tools", JSONArray(tools.map {
                // Each tool's name, description and parameters sit flat in the function object.
                JSONObject().put("type", "function")
                    .put("name", it.name).put("description", it.description)
                    .put("parameters", it.parameters)
            }))
        connect()
    }

    // Новый промпт — шлём вживую, без обрыва диалога (инкрементальный session.update).
    override fun updateInstructions(instructions: String) {
        // Keeping the stored settings current means a reconnect's full session.update carries the
        // newest instructions.
        session.put("instructions", instructions)
        // Only the instructions field is sent here; while ws is null the change reaches the server
        // only through the next onOpen.
        ws?.send(JSONObject().put("type", "session.update")
            .put("session", JSONObject().put("type", "realtime").put("instructions", instructions)).toString())
    }

    /**
     * Synchronized with reconnect, so a new socket is never assigned while a reconnect check is in
     * progress.
     */
    @Synchronized private fun connect() {
        ws = client.newWebSocket(
            Request.Builder()
                .url("$url?model=gpt://$folder/$model")
                .header("Authorization", "Api-Key $apiKey")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The full stored settings are sent on every open, reconnects included,
                    // because a new server session starts with no settings.
                    webSocket.send(JSONObject().put("type", "session.update").put("session", session).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Closing is answered with normal code 1000 before the reconnect is scheduled.
                    log("Yandex закрыл сессию: $code $reason"); webSocket.close(1000, null)
                    reconnect(webSocket)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    log("Yandex: обрыв: ${t.message}${response?.let { " (HTTP ${it.code})" } ?: ""}"); reconnect(webSocket)
                }
            })
    }

    // Поднимаем сессию заново через 3 с, пока диалог не завершён нами. История прошлой сессии теряется.
    @Synchronized private fun reconnect(old: WebSocket) {
        // Only the current socket can schedule a reconnect. Nulling ws means a later onClosing or
        // onFailure for the same socket, or a callback from an old socket, starts no second
        // thread.
        if (!closed && ws === old) {
            ws = null
            Thread {
                Thread.sleep(3_000)
                // closed is checked again after the wait, so a close during the three seconds
                // cancels the reconnect.
                if (!closed) { log("Yandex: новая сессия (история прошлой потеряна)"); connect() }
            }.start()
        }
    }

    // Разбор кадров сервера.
    private fun handle(text: String) {
        // Frames that are not valid JSON are ignored.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("type")) {
            "session.updated" -> {
                val s = m.optJSONObject("session")
                log("Yandex: настройки приняты; инструментов ${s?.optJSONArray("tools")?.length() ?: "—"}, " +
                    "tool_choice ${s?.opt("tool_choice") ?: "—"}, reasoning ${s?.opt("reasoning")}, " +
                    "parallel ${s?.opt("parallel_tool_calls")}, max ${s?.opt("max_output_tokens")}, " +
                    "prompt ${s?.opt("prompt")}")
            }
            "session.created" -> log("Yandex: сессия ${m.optJSONObject("session")?.optString("id") ?: ""}")
            "conversation.item.input_audio_transcription.completed" -> {
                val t = m.optString("transcript"); if (t.isNotBlank()) events.onHeard(t)
            }
            "response.audio_transcript.done", "response.output_audio_transcript.done" -> {
                val t = m.optString("transcript"); if (t.isNotBlank()) events.onSaid(t)
            }
            "response.audio.delta", "response.output_audio.delta" -> {
                val d = m.optString("delta")
                if (d.isNotEmpty()) {
                    replying = true
                    // The base64 payload is decoded to bytes, turned into samples and resampled;
                    // the resampler may return nothing for a short chunk, and nothing is then
                    // emitted.
                    val pcm = down.process(Pcm.fromBytes(Base64.getDecoder().decode(d)))
                    if (pcm.isNotEmpty()) events.onSpeech(pcm)
                }
            }
            "response.output_item.done" -> {
                val item = m.optJSONObject("item") ?: return
                if (item.optString("type") == "function_call") {
                    val id = item.optString("call_id")
                    // The id is recorded before onToolCall, so a result that comes back at once
                    // still finds it; the lock is needed because toolResult may run on another
                    // thread.
                    synchronized(calls) { calls.add(id) }
                    // Missing or unparsable arguments become an empty object.
                    val args = try { JSONObject(item.optString("arguments", "{}")) } catch (e: Exception) { JSONObject() }
                    events.onToolCall(id, item.optString("name"), args)
                }
            }
            "response.done" -> {
                val r = m.optJSONObject("response")
                r?.optJSONObject("usage")?.let {
                    // optInt gives 0 for a missing count.
                    usage.add(it.optInt("input_tokens"), it.optInt("output_tokens"))
                }
                val status = r?.optString("status") ?: ""
                if (status.isNotEmpty() && status != "completed") log("Yandex: ответ $status ${r?.opt("status_details") ?: ""}")
                // A response with no audio is only logged, and part of its output goes to the log;
                // onReplyDone fires only for spoken replies.
                if (!replying) log("Yandex: ответ без голоса ${r?.optJSONArray("output")?.toString()?.take(300) ?: ""}")
                if (replying) events.onReplyDone()
                replying = false
            }
            "error" -> log("Yandex: ошибка ${m.optJSONObject("error") ?: m}")
            // Незнакомые типы событий пишем в лог по одному разу.
            else -> if (seen.add(m.optString("type"))) log("Yandex: событие ${m.optString("type")}")
        }
    }

    /**
     * Grows by one entry for each unknown event type.
     */
    private val seen = HashSet<String>()   // типы событий, о которых уже написали в лог

    /**
     * Does nothing while ws is null, for example during the reconnect pause.
     */
    private fun send(o: JSONObject) { ws?.send(o.toString()) }

    // Текстовая реплика в диалог от имени пользователя.
    private fun userText(text: String) {
        send(JSONObject().put("type", "conversation.item.create")
            .put("item", JSONObject().put("type", "message").put("role", "user")
                .put("content", JSONArray().put(JSONObject().put("type", "input_text").put("text", text)))))
    }

    override fun personStart(who: String) {
        // A fresh resampler keeps leftover samples from the previous turn out of this one; the who
        // text is added as a user message before the audio.
        up = Resampler(Voice.RATE, rate)
        userText(who)
    }

    override fun personAudio(pcm16k: ShortArray) {
        val pcm = up.process(pcm16k)
        if (pcm.isNotEmpty()) send(JSONObject()
            .put("type", "input_audio_buffer.append")
            .put("audio", Base64.getEncoder().encodeToString(Pcm.toBytes(pcm))))
    }

    override fun personEnd() {
        // Commit must come before response.create so the buffered audio becomes a conversation
        // item that the response can use.
        send(JSONObject().put("type", "input_audio_buffer.commit"))
        send(JSONObject().put("type", "response.create"))   // VAD выключен — ответ запрашиваем сами
    }

    override fun event(text: String) {
        userText(text)
        // Adds text as a user message and asks for a reply at once, without any audio.
        send(JSONObject().put("type", "response.create"))
    }

    override fun toolResult(id: String, name: String, result: JSONObject, reply: Boolean) {
        send(JSONObject().put("type", "conversation.item.create").put("item",
            JSONObject().put("type", "function_call_output").put("call_id", id)
                .put("output", result.toString())))
        // response.create шлём, лишь когда пришли результаты всех вызовов ответа.
        if (synchronized(calls) { calls.remove(id); calls.isEmpty() } && reply) send(JSONObject().put("type", "response.create"))
    }

    /**
     * closed is set before the socket closes, so the onClosing or onFailure it triggers does not
     * reconnect.
     */
    override fun close() { closed = true; ws?.close(1000, null); usage.report() }
}
