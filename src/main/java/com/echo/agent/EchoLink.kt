/*
 * Keeps one voice WebSocket to a channel alive, turning incoming JSON messages into ChannelEvents
 * calls and incoming binary frames into decoded audio after decryption and a replay check. A
 * daemon thread started by start() calls connect() in a loop and watches lastHeard, which every
 * listener callback refreshes, dropping the socket after 120 seconds of silence. Outgoing voice
 * should follow beginTransmission(), which picks a fresh transmission id and resets the counter
 * that sendVoice() advances per encrypted frame. close(), or a server close with code 4004, clears
 * running and ends the loop.
 */
package com.echo.agent

import com.echo.client.crypto.BroadcastKeys
import com.echo.client.crypto.ChannelCrypto
import com.echo.client.crypto.ChannelKey
import com.echo.client.crypto.ReplayGuard
import com.echo.client.net.Wire
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Голосовое соединение с каналом через WebSocket (OkHttp): приём и
 * отправка зашифрованных голосовых кадров и служебных сообщений.
 */
class EchoLink(
    private val serverUrl: String,
    private val key: ChannelKey,
    private val uuid: String,
    private val nick: String,
    private val events: ChannelEvents,
    /** Свидетельство агента; null = обычный участник. */
    private val token: String? = null,
    /** Провайдер вендорного пути — только для агента. */
    private val provider: String = "",
) {
    @Volatile private var ws: WebSocket? = null
    /**
     * Millisecond timestamp of the last sign of life from the server, read by the watchdog loop in
     * start().
     */
    @Volatile private var lastHeard = 0L
    @Volatile private var running = true
    /**
     * Read timeout 0 disables OkHttp's read timeout, so silent links are caught by the 25-second
     * pings and the 120-second watchdog instead.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    private val guard = ReplayGuard()
    private val opusIn = OpusIn()
    private val opusOut = OpusOut()
    private var txId = ChannelCrypto.newTransmissionId()
    /**
     * Per-transmission frame counter passed to encryption; restarts at 0 on each
     * beginTransmission().
     */
    private var txCounter = 0
    var stopped: (() -> Unit)? = null

    /**
     * True as soon as connect() assigns the socket, even before onOpen fires, until a close,
     * failure or the loop clears it.
     */
    val online get() = ws != null

    /**
     * Цикл подключения: если сервер молчит 2 минуты, сокет сбрасывается и
     * соединение поднимается заново; после любого обрыва — повтор через 3 секунды.
     */
    fun start() {
        Thread({
            while (running) {
                try {
                    connect()
                    // Leaves the wait when stopped, when a callback clears ws, or once 120_000 ms
                    // pass without traffic: last message at t=0 means exit at t=120 s.
                    while (running && ws != null &&
                        System.currentTimeMillis() - lastHeard < 120_000) {
                        Thread.sleep(1_000)
                    }
                    ws?.let {
                        log("сервер молчит 2 минуты: подключаюсь заново")
                        // cancel() drops the socket at once instead of waiting for a close
                        // handshake with an unresponsive server.
                        it.cancel()
                    }
                } catch (_: InterruptedException) {
                    // An interrupt ends the thread for good, with no reconnect.
                    return@Thread
                } catch (e: Exception) {
                    log("ошибка соединения: ${e.message}")
                }
                // Cleared before the 3-second pause so online reports false while no socket
                // exists.
                ws = null
                if (running) Thread.sleep(3_000)
            }
        }, "echo-link").apply { isDaemon = true; start() }
    }

    fun close() {
        running = false
        ws?.close(1000, "bye")
    }

    private fun connect() {
        val base = serverUrl.trimEnd('/')
        val channel = URLEncoder.encode(key.id, "UTF-8")
        val encNick = URLEncoder.encode(nick, "UTF-8")
        // Agent parameters are added only when a token exists; provider is encoded and sent even
        // when empty.
        val tokenPart = token?.let {
            val t = URLEncoder.encode(it, "UTF-8")
            val p = URLEncoder.encode(provider, "UTF-8")
            "&agent=$t&provider=$p"
        } ?: ""
        val url = "$base/ws/audio?channel=$channel&uuid=$uuid&slot=0&nick=$encNick$tokenPart"
        val req = Request.Builder().url(url)
            .header("X-Echo-Version", "4")
            .header("X-Echo-Build", "9999")
            .header("X-Echo-Platform", "agent")
            .build()
        // Set before opening so the watchdog measures from this attempt, not from an earlier
        // connection or 0.
        lastHeard = System.currentTimeMillis()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                lastHeard = System.currentTimeMillis()
                log("в канале как $nick")
                events.onConnected()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                lastHeard = System.currentTimeMillis()
                Wire.fromJson(text)?.let { handle(it) }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                lastHeard = System.currentTimeMillis()
                voice(bytes.toByteArray())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                log("сервер закрыл соединение: $code $reason")
                // Answering the close completes the WebSocket close handshake.
                webSocket.close(1000, null)
                // 4004: агент больше не допущен в канал — переподключения не будет.
                if (code == 4004) {
                    log("хозяин убрал агента или приглашение агента недействительно — шлюз останавливается")
                    running = false
                    stopped?.invoke()
                }
                // Only a callback from the current socket clears ws, so a late event from an old
                // socket cannot wipe a newer connection.
                if (ws == webSocket) ws = null
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                log("обрыв: ${t.message}")
                if (ws == webSocket) ws = null
            }
        })
    }

    private fun handle(m: Wire.In) {
        when (m) {
            Wire.In.Heartbeat -> send(Wire.Out.Heartbeat)
            is Wire.In.BcChallenge -> BroadcastKeys.answer(key, m.challenge)
                ?.split("|")
                ?.let { parts -> send(Wire.Out.BcAuth(parts[0], parts.getOrElse(1) { "" })) }
            is Wire.In.Members -> events.onMembers(m.nicks, m.tags, m.agents.keys)
            is Wire.In.Join -> events.onJoin(m.nick, m.tag)
            is Wire.In.Leave -> events.onLeave(m.nick, m.tag)
            is Wire.In.TxStart -> {
                // Decoder state is reset at each talker's start so leftovers from the previous
                // speaker do not bleed into new audio.
                opusIn.reset()
                events.onTalkStart(m.nick, m.tag, m.agent)
            }
            Wire.In.TxWaiting -> events.onWaiting()
            is Wire.In.AgentHears -> events.onHears(m.tags)
            is Wire.In.AgentToken -> events.onAgentToken(m.token)
            Wire.In.TxStop -> events.onTalkStop()
            Wire.In.TxQueued -> events.onQueued()
            Wire.In.TxGranted -> events.onGranted()
            Wire.In.TxRevoked -> events.onRevoked()
            is Wire.In.Error -> {
                log("ошибка сервера: ${m.code}")
                events.onError(m.code)
            }
            else -> Unit
        }
    }

    /** Расшифровка, затем gate, затем декод. Любая из ступеней режет кадр. */
    private fun voice(frame: ByteArray) {
        // The replay guard sees only frames that decrypted and have a parseable header; any
        // failure silently drops the frame.
        val plain = ChannelCrypto.decrypt(key, frame) ?: return
        val header = ChannelCrypto.header(frame) ?: return
        if (guard.check(header) != ReplayGuard.Verdict.OK) return
        opusIn.decode(plain)?.let { events.onVoice(it) }
    }

    fun send(m: Wire.Out) {
        // With no socket, the message is silently dropped.
        ws?.send(Wire.toJson(m))
    }

    // --- исходящий голос ---

    fun beginTransmission() {
        txId = ChannelCrypto.newTransmissionId()
        txCounter = 0
        opusOut.reset()
    }

    fun sendVoice(pcm: ShortArray) {
        // The post-increment uses the current value, so the first frame after beginTransmission()
        // carries 0, the next 1.
        val frame = ChannelCrypto.encrypt(key, txId, txCounter++, opusOut.encode(pcm))
        ws?.send(frame.toByteString())
    }
}
