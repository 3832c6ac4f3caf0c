/*
 * Assembles the agent the way main does, but replaces both the channel server and the voice model
 * with Peer endpoints on MockWebServer and captures the console in Logs. Rig builds a Config from
 * inline properties that point at the peers, then picks GeminiLive or YandexRealtime by provider.
 * It wires Agent and EchoLink together, starts the agent and blocks until both peers have seen a
 * connection. Tests then drive the channel side with speak(), the model side with reply() and
 * call(), and read what the agent sent through the Peer queues. close() tears everything down.
 */
package com.echo.agent

import com.echo.client.channel.ChannelInvite
import com.echo.client.crypto.ChannelCrypto
import com.echo.client.crypto.ChannelKey
import com.echo.client.net.Tags
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.fail

/** Сторона WebSocket на MockWebServer: сервер канала или модели. */
class Peer : WebSocketListener() {
    /**
     * Four upgrades are queued, all handled by this same listener. Every connection, including a
     * reconnect, lands here, and ws always holds the most recently opened socket.
     */
    val server = MockWebServer().apply { repeat(4) { enqueue(MockResponse().withWebSocketUpgrade(this@Peer)) } }
    val url = server.url("/").toString().replaceFirst("http", "ws").trimEnd('/')
    /**
     * Messages that next() takes and skips are removed from texts for good. all keeps every text
     * message, so speak() can rescan from a mark.
     */
    val texts = LinkedBlockingQueue<JSONObject>()
    val all = CopyOnWriteArrayList<JSONObject>()   // все текстовые, и пропущенные next
    val frames = LinkedBlockingQueue<ByteArray>()
    val opened = LinkedBlockingQueue<WebSocket>()
    /**
     * Volatile because OkHttp sets it on its own thread while the test thread reads it.
     */
    @Volatile lateinit var ws: WebSocket

    override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket; opened.add(webSocket) }
    override fun onMessage(webSocket: WebSocket, text: String) { JSONObject(text).let { texts.add(it); all.add(it) } }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
    /**
     * Answers the other side's close with 1000 so the close handshake completes.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    /**
     * check throws IllegalStateException when OkHttp refuses the send, for example after the
     * socket has closed.
     */
    fun send(json: String) = check(ws.send(json))

    /** Первое сообщение, для которого [match] истинно; остальные пропускаются. */
    fun next(seconds: Long = 10, match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val m = texts.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: fail("нет сообщения")
            if (match(m)) return m
        }
    }

    /**
     * optString gives "" when type is absent, so such messages never match a non-empty type.
     */
    fun next(type: String, seconds: Long = 10) = next(seconds) { it.optString("type") == type }
}

/** Вывод консоли: log() и say() пишут в System.out. */
object Logs {
    private val buf = ByteArrayOutputStream()
    /**
     * Redirection happens on the first access to Logs. Every Rig touches it in its init through
     * clear(), so every test that builds a Rig gets a captured System.out.
     */
    init { System.setOut(PrintStream(buf, true, "UTF-8")) }
    /**
     * ByteArrayOutputStream synchronises its own methods on itself. Locking on buf here therefore
     * reads a consistent snapshot even while another thread writes.
     */
    fun text(): String = synchronized(buf) { buf.toString("UTF-8") }
    fun clear() = buf.reset()
    fun waitFor(s: String, seconds: Long = 10): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { if (s in text()) return true; Thread.sleep(50) }
        return false
    }
}

/** Агент в сборе, как его собирает main: канал и модель — на [Peer]. */
class Rig(
    provider: String = "gemini",
    val key: ChannelKey = ChannelInvite.newKey(),
    settings: String = "",
) : AutoCloseable {
    val channel = Peer()
    val model = Peer()
    val dir: File = Files.createTempDirectory("agent").toFile()
    val owner = Tags.of("owner-uuid")
    /**
     * Same token shape as an agent link: version 1, the channel id, the owner tag and "n",
     * base64url without padding, followed by a literal ".sig". ChannelServer's tokenChannel reads
     * the channel id back from the second field.
     */
    val token = b64("1|${key.id}|$owner|n".toByteArray()) + ".sig"
    /**
     * Properties.load keeps the last value of a repeated key. The extra settings come last, so a
     * test can override any default given here.
     */
    val cfg = Config(Properties().apply {
        load(StringReader("""
            invite=https://voice-app.example/agent#${ChannelInvite.encode("team@eu", key).substringAfter('#')}.$token
            server=${channel.url}
            provider=$provider
            gemini.key=k
            gemini.url=${model.url}/gemini
            yandex.key=k
            yandex.folder=f
            yandex.rate=24000
            yandex.url=${model.url}/yandex
            nick=Helper
            gender=female
            $settings
        """.trimIndent()))
    }, dir)
    /**
     * Any provider other than "gemini" takes the Yandex branch. yandex.rate is 24000 above, so the
     * "44100" default applies only when that line is removed.
     */
    val brain: VoiceModel = when (cfg.provider) {
        "gemini" -> GeminiLive(cfg.need("gemini.key"), cfg.get("gemini.model", Config.GEMINI_MODEL), cfg.get("gemini.voice", "Kore"), cfg.geminiSearch, cfg.need("gemini.url"))
        else -> YandexRealtime(cfg.need("yandex.key"), cfg.need("yandex.folder"), cfg.get("yandex.model", "speech-realtime-250923"),
            cfg.get("yandex.voice", "dasha"), cfg.get("yandex.rate", "44100").toInt(), null, cfg.need("yandex.url"))
    }
    val agent = Agent(cfg, brain, Memory(File(dir, "memory.json"), cfg.zone))
    val link = EchoLink(cfg.server!!, key, cfg.uuid, cfg.nick, agent, token, "Google Gemini")
    @Volatile var stopped = false

    /**
     * Order matters here. Logs is cleared first so this rig sees only its own output. The link is
     * attached before start(), and the stopped callback is set before anything can stop. The
     * constructor returns only after both the channel and the model have a session, so tests can
     * send at once.
     */
    init {
        Logs.clear()   // каждый стенд видит только свой вывод
        agent.link = link
        link.stopped = { stopped = true }
        agent.start()
        channel.opened.poll(10, TimeUnit.SECONDS) ?: fail("агент не вошёл в канал")
        model.opened.poll(10, TimeUnit.SECONDS) ?: fail("нет сессии модели")
    }

    /** Человек держит эфир и говорит [ms] мс тона; возвращается, когда модели объявлен говорящий. */
    fun speak(nick: String, tag: String, ms: Int = 200) {
        // Marks how many model messages existed before this call, so an announcement from an
        // earlier speak() cannot satisfy the wait below.
        val seen = model.all.size
        channel.send("""{"type":"tx_start","nick":"$nick","tag":"$tag"}""")
        val opus = OpusOut()
        val tx = ChannelCrypto.newTransmissionId()
        // Each frame is 320 samples at 16 kHz, which is 20 ms, so ms / 20 frames are sent with
        // counters 0, 1, 2, and so on under one fresh transmission id. Example: ms = 200 gives 10
        // frames. Any ms below 20 sends none.
        for (i in 0 until ms / 20) channel.ws.send(ChannelCrypto.encrypt(key, tx, i, opus.encode(tone(320, 16_000))).toByteString())
        channel.send("""{"type":"tx_stop"}""")
        val end = System.currentTimeMillis() + 10_000
        // Returns only after a model message newer than the mark contains "] Говорит ". It fails
        // after 10 s.
        while (model.all.drop(seen).none { "] Говорит " in it.toString() }) {
            if (System.currentTimeMillis() > end) fail<Unit>("модели не объявлен $nick")
            Thread.sleep(20)
        }
    }

    /** Ответ модели голосом: [ms] мс тона по протоколу провайдера. */
    fun reply(ms: Int) {
        if (brain is GeminiLive) {
            // At 24 kHz there are 24 samples per millisecond. Example: ms = 500 gives a
            // 12000-sample tone, sent as base64 inline data in one model turn.
            model.send(JSONObject().put("serverContent", JSONObject().put("modelTurn", JSONObject().put("parts",
                listOf(JSONObject().put("inlineData", JSONObject().put("data", pcm(ms * 24, 24_000))))))).toString())
            // The turn is closed with usage counts 7 and 3. The Yandex branch below sends the same
            // counts in that provider's response.done shape.
            model.send("""{"serverContent":{"turnComplete":true},"usageMetadata":{"promptTokenCount":7,"responseTokenCount":3}}""")
        } else {
            model.send(JSONObject().put("type", "response.output_audio.delta").put("delta", pcm(ms * 24, 24_000)).toString())
            model.send("""{"type":"response.done","response":{"status":"completed","usage":{"input_tokens":7,"output_tokens":3}}}""")
        }
    }

    /** Вызов инструмента моделью; возвращает результат, отданный агентом. */
    fun call(name: String, args: String): JSONObject = if (brain is GeminiLive) {
        model.send("""{"toolCall":{"functionCalls":[{"id":"c1","name":"$name","args":$args}]}}""")
        model.next { it.has("toolResponse") }.getJSONObject("toolResponse").getJSONArray("functionResponses").getJSONObject(0)
    } else {
        model.send(JSONObject().put("type", "response.output_item.done").put("item", JSONObject()
            .put("type", "function_call").put("call_id", "c1").put("name", name).put("arguments", args)).toString())
        val item = model.next { it.optJSONObject("item")?.optString("type") == "function_call_output" }.getJSONObject("item")
        JSONObject().put("id", item.getString("call_id")).put("response", JSONObject(item.getString("output")))
    }

    /**
     * The link and the model are closed before their servers shut down. The temporary directory
     * with memory.json goes last.
     */
    override fun close() {
        link.close(); brain.close()
        channel.server.shutdown(); model.server.shutdown()
        dir.deleteRecursively()
    }

    companion object {
        /**
         * URL-safe base64 without padding, as used in token bodies.
         */
        fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
        /**
         * n samples of a 440 Hz sine at amplitude 8000, for the given sample rate.
         */
        fun tone(n: Int, rate: Int) = ShortArray(n) { (8000 * sin(2 * Math.PI * 440 * it / rate)).toInt().toShort() }
        /**
         * Standard base64 here, not the URL-safe alphabet, because this is audio payload inside
         * provider JSON.
         */
        fun pcm(n: Int, rate: Int): String = Base64.getEncoder().encodeToString(Pcm.toBytes(tone(n, rate)))
    }
}
