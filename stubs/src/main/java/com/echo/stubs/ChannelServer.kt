// Заглушка сервера каналов: /ws/audio на 127.0.0.1. Состав канала, эфир с очередью,
// пересылка голосовых кадров не читая их, heartbeat, токены агентов и bc_auth вещательных каналов.
package com.echo.stubs

import com.echo.agent.log
import com.echo.client.crypto.ChannelKey
import com.echo.client.net.Tags
import java.net.InetAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

object ChannelServer {
    private class Client(val channel: String, val nick: String, val tag: String, val provider: String?) {
        lateinit var ws: WebSocket
        var challenge: String? = null   // вещательный канал: вызов, на который ждём bc_auth
        fun send(o: JSONObject) = ws.send(o.toString())
    }

    private class Room {
        val clients = ArrayList<Client>()
        var talker: Client? = null
        val queue = ArrayDeque<Client>()
    }

    private val rooms = HashMap<String, Room>()
    private val lock = Object()

    fun run(port: Int) {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                if (url.encodedPath != "/ws/audio") return MockResponse().setResponseCode(404)
                val channel = url.queryParameter("channel") ?: return MockResponse().setResponseCode(400)
                val token = url.queryParameter("agent")
                val c = Client(channel, url.queryParameter("nick") ?: "", Tags.of(url.queryParameter("uuid") ?: ""),
                    token?.let { url.queryParameter("provider") ?: "" })
                return MockResponse().withWebSocketUpgrade(Listener(c, token?.let { tokenChannel(it) != channel } ?: false))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("сервер каналов: ws://127.0.0.1:$port")
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate({
            synchronized(lock) { rooms.values.flatMap { it.clients }.forEach { it.send(msg("heartbeat")) } }
        }, 30, 30, TimeUnit.SECONDS)
        Thread.currentThread().join()
    }

    /** Канал из тела токена агента; null для непохожего на токен. */
    private fun tokenChannel(token: String): String? = try {
        String(Base64.getUrlDecoder().decode(token.substringBefore('.'))).split('|').takeIf { it.size == 4 && it[0] == "1" }?.get(1)
    } catch (e: IllegalArgumentException) { null }

    private fun msg(type: String) = JSONObject().put("type", type)

    private class Listener(val c: Client, val badToken: Boolean) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            c.ws = webSocket
            if (badToken) {
                log("${c.nick}: токен агента не от этого канала — закрываю 4004")
                webSocket.close(4004, "agent token")
                return
            }
            synchronized(lock) {
                val room = rooms.getOrPut(c.channel) { Room() }
                room.clients.add(c)
                log("${c.nick} (${c.tag}) вошёл${if (c.provider != null) " как агент, ${c.provider}" else ""}; в канале ${room.clients.size}")
                c.send(msg("members").put("nicks", JSONArray(room.clients.map { it.nick })).put("tags", JSONArray(room.clients.map { it.tag }))
                    .put("agents", JSONObject(room.clients.filter { it.provider != null }.associate { it.tag to it.provider })))
                others(room).forEach { it.send(msg("join").put("nick", c.nick).put("tag", c.tag)) }
                hears(room)
                if ('.' in c.channel) {
                    c.challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
                    c.send(msg("bc_challenge").put("challenge", c.challenge))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (e: Exception) { return }
            synchronized(lock) {
                val room = rooms[c.channel] ?: return
                when (m.optString("type")) {
                    "tx_start" -> when {
                        c.challenge != null -> c.send(msg("error").put("code", "bc_auth_required"))
                        room.talker == null -> {
                            room.talker = c
                            room.queue.remove(c)
                            log("${c.nick} взял эфир")
                            others(room).forEach { it.send(msg("tx_start").put("nick", c.nick).put("tag", c.tag).put("agent", c.provider != null)) }
                        }
                        room.talker !== c -> {
                            if (c !in room.queue) room.queue.addLast(c)
                            log("${c.nick} в очереди за ${room.talker!!.nick}")
                            c.send(msg("tx_queued"))
                            room.talker!!.send(msg("tx_waiting"))
                        }
                    }
                    "tx_stop" -> if (room.talker === c) release(room)
                    "tx_cancel" -> room.queue.remove(c)
                    "bc_auth" -> if (verify(c, m.optString("signature"), m.optString("public_key"))) {
                        c.challenge = null
                        log("${c.nick}: право говорить подтверждено")
                    } else c.send(msg("error").put("code", "bc_auth_failed"))
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(lock) {
                val room = rooms[c.channel] ?: return
                if (room.talker === c) others(room).forEach { it.ws.send(bytes) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(lock) {
            val room = rooms[c.channel] ?: return
            if (!room.clients.remove(c)) return
            room.queue.remove(c)
            log("${c.nick} вышел")
            if (room.talker === c) release(room)
            room.clients.forEach { it.send(msg("leave").put("nick", c.nick).put("tag", c.tag)) }
            hears(room)
        }

        private fun others(room: Room) = room.clients.filter { it !== c }

        /** Эфир свободен: остальным tx_stop, голове очереди tx_granted. */
        private fun release(room: Room) {
            room.talker = null
            log("${c.nick} отпустил эфир")
            others(room).forEach { it.send(msg("tx_stop")) }
            room.queue.removeFirstOrNull()?.send(msg("tx_granted"))
        }

        /** Агентам — метки людей в канале. */
        private fun hears(room: Room) {
            val people = JSONArray(room.clients.filter { it.provider == null }.map { it.tag })
            room.clients.filter { it.provider != null }.forEach { it.send(msg("agent_hears").put("tags", people)) }
        }

        /** Подпись вызова открытым ключом, а ключ — тот, от которого выведен id канала. */
        private fun verify(c: Client, signature: String, publicKey: String): Boolean = try {
            val pub = Base64.getUrlDecoder().decode(publicKey)
            ChannelKey.hash(pub, 18) == c.channel.substringAfter('.') && Signature.getInstance("Ed25519").run {
                initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(pub)))
                update(c.challenge!!.toByteArray())
                verify(Base64.getUrlDecoder().decode(signature))
            }
        } catch (e: Exception) { false }
    }
}
