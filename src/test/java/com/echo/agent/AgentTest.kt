/*
 * Runs the AI participant end to end against fake channel and model servers provided by Rig, Peer
 * and Logs. The tests check the channel connection and reconnect, broadcast authentication, and
 * the order of frames sent to both model APIs. They also check paced and encrypted speech, floor
 * control with the queue and yielding, and the memory, reminder, role, skip and hearing features
 * reached through tool calls. Most assertions wait for a particular frame or log line rather than
 * for fixed delays.
 */
package com.echo.agent

import com.echo.client.crypto.ChannelCrypto
import com.echo.client.crypto.ChannelKey
import com.echo.client.net.Tags
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentTest {
    /**
     * The speaker's tag is derived with the same Tags.of as the real participants' tags.
     */
    private val bob = Tags.of("bob-uuid")

    /**
     * Builds a Rig for the provider, runs the body, and closes the Rig through use even when an
     * assertion fails.
     */
    private fun rig(provider: String = "gemini", body: (Rig) -> Unit) = Rig(provider).use(body)

    @Test
    fun `stays in the channel as agent, answers heartbeats and reconnects after a drop`() = rig { r ->
        val path = r.channel.server.takeRequest().path!!
        // The first channel request must carry the key's id, the agent's uuid, slot 0 and the
        // nick. The provider label is form-encoded, with '+' standing for the space.
        assertTrue(path.startsWith("/ws/audio?channel=${r.key.id}&uuid=${r.cfg.uuid}&slot=0&nick=Helper&agent="), path)
        assertTrue(path.endsWith("&provider=Google+Gemini"), path)
        r.channel.send("""{"type":"heartbeat"}""")
        r.channel.next("heartbeat")
        // A close with 1001 must lead to a new connection within 10 s, while a close with 4004
        // must stop the gateway.
        r.channel.ws.close(1001, "restart")
        assertNotNull(r.channel.opened.poll(10, TimeUnit.SECONDS), "нет переподключения")
        r.channel.ws.close(4004, "agent removed")
        assertTrue(Logs.waitFor("шлюз останавливается"))
        assertTrue(r.stopped)
    }

    @Test
    fun `a broadcast speaker answers the challenge with its talk key`() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The signature is checked against the public key taken from the reply itself, so the
        // reply must pair the signature with its own talk key.
        val key = ChannelKey(ChannelKey.Kind.BROADCAST, ByteArray(32) { 3 }, pair.public.encoded, pair.private.encoded, "team@eu")
        Rig(key = key).use { r ->
            r.channel.send("""{"type":"bc_challenge","challenge":"c-123"}""")
            val auth = r.channel.next("bc_auth")
            val pub = KeyFactory.getInstance("Ed25519").generatePublic(
                X509EncodedKeySpec(Base64.getUrlDecoder().decode(auth.getString("public_key"))))
            assertTrue(Signature.getInstance("Ed25519").apply { initVerify(pub); update("c-123".toByteArray()) }
                .verify(Base64.getUrlDecoder().decode(auth.getString("signature"))))
        }
    }

    @Test
    fun `hears the speaker, announces him and ends the turn on release`() = rig { r ->
        assertTrue(r.model.next { it.has("setup") }.has("setup"))
        r.speak("Bob", bob)
        val who = r.model.next { it.has("clientContent") }.getJSONObject("clientContent")
        assertTrue(who.toString().contains("Говорит Bob"), who.toString())
        assertFalse(who.getBoolean("turnComplete"))
        r.model.next { it.optJSONObject("realtimeInput")?.has("activityStart") == true }
        val audio = r.model.next { it.optJSONObject("realtimeInput")?.has("audio") == true }
        assertEquals("audio/pcm;rate=16000", audio.getJSONObject("realtimeInput").getJSONObject("audio").getString("mimeType"))
        r.model.next { it.optJSONObject("realtimeInput")?.has("activityEnd") == true }
    }

    @Test
    fun `speaks the reply in paced frames, taking and releasing the floor`() = rig { r ->
        r.reply(400)
        r.channel.next("tx_start")
        r.channel.next("tx_stop")
        val frames = generateSequence { r.channel.frames.poll() }.toList()
        // 120 мс тишины в начале и 400 мс ответа
        assertTrue(frames.size in 25..28, "кадров ${frames.size}")
        val opus = OpusIn()
        frames.forEachIndexed { i, f ->
            assertEquals(i, ChannelCrypto.header(f)!!.counter)
            assertEquals(320, opus.decode(ChannelCrypto.decrypt(r.key, f)!!)!!.size)
        }
    }

    @Test
    fun `waits in the queue, speaks when granted, yields to a waiting person`() = rig { r ->
        r.reply(6000)
        r.channel.next("tx_start")
        r.channel.send("""{"type":"tx_queued"}""")
        // tx_queued does not end the attempt. The agent logs that it is waiting, and a later
        // tx_granted makes it send tx_start again.
        assertTrue(Logs.waitFor("эфир занят: жду очереди"))
        r.channel.send("""{"type":"tx_granted"}""")
        r.channel.next("tx_start")
        r.channel.send("""{"type":"tx_waiting"}""")
        val t = System.currentTimeMillis()
        r.channel.next("tx_stop")
        // After tx_waiting, the agent keeps speaking for about 3.5 to 5.5 s before it yields with
        // tx_stop.
        assertTrue(System.currentTimeMillis() - t in 3500..5500)
        assertTrue(Logs.waitFor("уступаю эфир, не договорив"))
    }

    @Test
    fun `a wait for the floor ends with the transmission it was for`() = rig { r ->
        // Поставили в очередь, пока ждали: после разрешения ответ договаривается.
        r.reply(6000)
        r.channel.next("tx_start")
        r.channel.send("""{"type":"tx_waiting"}""")
        r.channel.send("""{"type":"tx_queued"}""")
        // This sleep is longer than the yield delay above, so a yield still pending from the
        // earlier tx_waiting would have fired by now.
        Thread.sleep(4500)
        r.channel.send("""{"type":"tx_granted"}""")
        r.channel.next("tx_start")
        // One second with no control frame shows that the granted transmission is not cut short by
        // the tx_waiting sent before it was queued.
        assertNull(r.channel.texts.poll(1, TimeUnit.SECONDS))
        r.channel.send("""{"type":"tx_revoked"}""")
        // agents_wait_human, пока ждали: следующий ответ не уступается сразу.
        r.reply(6000)
        r.channel.next("tx_start")
        r.channel.send("""{"type":"tx_waiting"}""")
        // This error arrives while a yield is pending. The reply that follows must still keep the
        // floor.
        r.channel.send("""{"type":"error","code":"agents_wait_human"}""")
        Thread.sleep(4500)
        r.reply(2000)
        r.channel.next("tx_start")
        assertNull(r.channel.texts.poll(1, TimeUnit.SECONDS))
        r.channel.send("""{"type":"tx_revoked"}""")
        // Переподключение, пока ждали: в новом соединении никто не ждёт.
        r.reply(8000)
        r.channel.next("tx_start")
        r.channel.send("""{"type":"tx_waiting"}""")
        Thread.sleep(200)
        // Calling onConnected directly stands for a new channel connection, which must clear the
        // pending yield. The agent then speaks for 5 s without sending tx_stop.
        r.agent.onConnected()
        r.channel.next("tx_start")
        assertNull(r.channel.texts.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun `gemini session carries instructions, tools, voice, transcripts and usage`() = rig { r ->
        val setup = r.model.next { it.has("setup") }.getJSONObject("setup")
        assertEquals(Config.GEMINI_MODEL, setup.getString("model"))
        assertEquals("Kore", setup.getJSONObject("generationConfig").getJSONObject("speechConfig")
            .getJSONObject("voiceConfig").getJSONObject("prebuiltVoiceConfig").getString("voiceName"))
        assertTrue(setup.getJSONObject("systemInstruction").toString().contains("Твоё имя в канале: Helper"))
        val tools = setup.getJSONArray("tools")
        // All tools sit in the first element's functionDeclarations, and search is the second
        // element.
        assertEquals(Tools.all.size, tools.getJSONObject(0).getJSONArray("functionDeclarations").length())
        assertTrue(tools.getJSONObject(1).has("googleSearch"))
        assertTrue(setup.getJSONObject("realtimeInputConfig").getJSONObject("automaticActivityDetection").getBoolean("disabled"))
        r.model.send("""{"serverContent":{"inputTranscription":{"text":"привет, "}}}""")
        // The transcript pieces arrive in separate frames and must appear in the log as one joined
        // line per side.
        r.model.send("""{"serverContent":{"inputTranscription":{"text":"Helper"},"outputTranscription":{"text":"Привет!"}}}""")
        r.reply(100)
        assertTrue(Logs.waitFor("слышу: привет, Helper") && Logs.waitFor("говорю: Привет!"))
        val res = r.call("forget", """{"id":5}""")
        assertEquals("c1", res.getString("id"))
        assertEquals("forget", res.getString("name"))
        // forget with an id that was never stored answers ok false. The reply keeps the call's id
        // and name.
        assertFalse(res.getJSONObject("response").getBoolean("ok"))
        r.brain.close()
        // close must report the token totals added up from the usage frames the fake model sent.
        assertTrue(Logs.waitFor("токенов на вход 7, на выход 3"))
    }

    @Test
    fun `gemini starts a new session with the current instructions after a drop`() = rig { r ->
        r.speak("Boss", r.owner)
        r.call("set_role", """{"role":"ведущий викторины"}""")
        // A role change during the session is sent exactly once, as a system turn in
        // clientContent.
        val live = r.model.all.single { it.optJSONObject("clientContent")?.toString()?.contains("ведущий викторины") == true }
        assertEquals("system", live.getJSONObject("clientContent").getJSONArray("turns").getJSONObject(0).getString("role"))
        r.model.ws.close(1001, "restart")
        r.model.opened.poll(10, TimeUnit.SECONDS)
        val setup = r.model.next { it.has("setup") }
        // The next session's setup already carries the new role, because updateInstructions also
        // rewrote the stored setup.
        assertTrue(setup.toString().contains("ведущий викторины"))
    }

    @Test
    fun `both models open a new session with their setup when the server is back after refusing`() {
        val peer = Peer()
        // The server is shut down first, so every connection attempt fails and each model goes
        // through its retry path.
        peer.server.shutdown()
        val events = object : ModelEvents {
            override fun onSpeech(pcm: ShortArray) {}
            override fun onReplyDone() {}
            override fun onToolCall(id: String, name: String, args: JSONObject) {}
        }
        // Много моделей сразу: отказ соединения обгоняет сохранение сокета лишь изредка.
        val brains = List(20) { listOf(GeminiLive("k", "m", "Kore", false, "${peer.url}/gemini"),
            YandexRealtime("k", "f", "m", "dasha", 24000, null, "${peer.url}/yandex")) }.flatten()
        brains.forEach { it.start("i", Tools.all, events) }
        // Seven seconds cover at least two 3 s retry periods of the Gemini model while nothing is
        // listening.
        Thread.sleep(7000)
        // A new server on the same port accepts one upgrade per model. Each model must then send
        // its opening message, either setup or session.update.
        val back = MockWebServer().apply { repeat(brains.size) { enqueue(MockResponse().withWebSocketUpgrade(peer)) }; start(peer.server.port) }
        try {
            repeat(brains.size) { peer.next { it.has("setup") || it.optString("type") == "session.update" } }
        } finally { brains.forEach { it.close() }; back.shutdown() }
    }

    @Test
    fun `yandex session carries setup, turn, speech and tool result`() = rig("yandex") { r ->
        assertTrue(r.model.server.takeRequest().path!!.endsWith("/yandex?model=gpt://f/speech-realtime-250923"))
        val s = r.model.next("session.update").getJSONObject("session")
        assertEquals("dasha", s.getJSONObject("audio").getJSONObject("output").getString("voice"))
        assertEquals(Tools.all.size, s.getJSONArray("tools").length())
        r.speak("Bob", bob)
        // The Yandex flow sends the speaker announcement as a conversation item, then appends and
        // commits the audio buffer, then requests a response.
        assertTrue(r.model.next("conversation.item.create").toString().contains("Говорит Bob"))
        r.model.next("input_audio_buffer.append")
        r.model.next("input_audio_buffer.commit")
        r.model.next("response.create")
        r.reply(200)
        r.channel.next("tx_start")
        r.channel.next("tx_stop")
        assertTrue(r.call("remember", """{"text":"созвон в пятницу"}""").getJSONObject("response").getBoolean("ok"))
        // A tool result sent with a reply requested must be followed by a new response.create.
        r.model.next("response.create")
    }

    @Test
    fun `notes are remembered for the speaker, listed and forgotten`() = rig { r ->
        r.speak("Bob", bob)
        val id = r.call("remember", """{"text":"купить хлеб"}""").getJSONObject("response").getInt("id")
        // Notes are saved to memory.json in the agent's directory, together with the nick of the
        // speaker who asked.
        val saved = JSONObject(File(r.dir, "memory.json").readText()).getJSONArray("notes").getJSONObject(0)
        assertEquals("Bob", saved.getString("by"))
        assertEquals("купить хлеб", saved.getString("text"))
        assertTrue(r.call("notes", "{}").toString().contains("купить хлеб"))
        // Text that is only whitespace is refused with an error rather than saved.
        assertTrue(r.call("remember", """{"text":"  "}""").getJSONObject("response").has("error"))
        assertTrue(r.call("forget", """{"id":$id}""").getJSONObject("response").getBoolean("ok"))
        assertEquals(0, r.call("notes", "{}").getJSONObject("response").getJSONArray("notes").length())
    }

    @Test
    fun `reminders are said when due to those present and told to the absent when they join`() = rig { r ->
        r.channel.send("""{"type":"members","nicks":["Bob"],"tags":["$bob"]}""")
        val now = LocalNow.minute(r.cfg)
        assertTrue(r.call("remind", """{"who":"Bob","text":"позвонить маме","when":"$now"}""").getJSONObject("response").getBoolean("ok"))
        assertTrue(r.call("remind", """{"who":"Eve","text":"сдать отчёт","when":"$now"}""").getJSONObject("response").getBoolean("ok"))
        // A time in the past is refused with the error text that these assertions check.
        assertTrue(r.call("remind", """{"who":"Eve","text":"x","when":"2000-01-01 10:00"}""").getJSONObject("response")
            .getString("error").startsWith("это время уже прошло"))
        assertTrue(r.call("reminders", "{}").toString().contains("сдать отчёт"))
        val due = r.model.next(20) { it.optJSONObject("clientContent")?.toString()?.contains("Пора напомнить") == true }
        assertTrue(due.toString().contains("(Bob): позвонить маме"), due.toString())
        // A due reminder is told to the model only for members present in the channel. The absent
        // member's reminder waits for that member's join.
        assertFalse(due.toString().contains("сдать отчёт"))
        r.channel.send("""{"type":"join","nick":"Eve","tag":"${Tags.of("eve-uuid")}"}""")
        val told = r.model.next { it.optJSONObject("clientContent")?.toString()?.contains("В канал вошёл Eve") == true }
        assertTrue(told.toString().contains("сдать отчёт"))
    }

    @Test
    fun `only the owner changes role and skill from the catalogue`() = rig { r ->
        r.speak("Bob", bob)
        // Before the owner speaks, both tools answer with an owner-only error.
        assertEquals("навык может менять только хозяин", r.call("set_skill", """{"skill":"secretary"}""").getJSONObject("response").getString("error"))
        assertEquals("роль может менять только хозяин", r.call("set_role", """{"role":"шут"}""").getJSONObject("response").getString("error"))
        r.speak("Boss", r.owner)
        val ok = r.call("set_skill", """{"skill":"Secretary"}""").getJSONObject("response")
        assertEquals("Секретарь", ok.getString("title"))
        // The skill name matches case-insensitively, and the canonical id is saved to skill.txt.
        assertEquals("secretary", File(r.dir, "skill.txt").readText())
        assertTrue(r.call("set_skill", """{"skill":"chess"}""").getJSONObject("response").getString("error").startsWith("нет навыка chess"))
    }

    @Test
    fun `skip keeps the agent quiet until the next speaker`() = rig { r ->
        val res = r.call("skip", "{}")
        // skip's result carries SILENT scheduling, so it produces no spoken reply.
        assertEquals("SILENT", res.getString("scheduling"))
        r.reply(200)
        Thread.sleep(1000)
        // While skipped, a finished reply does not take the floor, so no control frame is sent.
        assertNull(r.channel.texts.poll())
        r.speak("Bob", bob)
        r.reply(200)
        // A new speaker lifts the skip, and the next reply takes the floor again.
        r.channel.next("tx_start")
    }

    @Test
    fun `logs who cannot hear the agent`() = rig { r ->
        r.channel.send("""{"type":"members","nicks":["Bob","Eve","Helper","Bot"],"tags":["$bob","eve","${Tags.of(r.cfg.uuid)}","bot"],"agents":{"bot":"Yandex AI Studio"}}""")
        r.channel.send("""{"type":"agent_hears","tags":["$bob"]}""")
        // Only the member missing from agent_hears is reported. The agent's own tag and the member
        // listed under agents are left out.
        assertTrue(Logs.waitFor("не слышу (не разрешили): Eve\n"))
        r.channel.send("""{"type":"agent_hears","tags":["$bob","eve"]}""")
        // Once every reported member is in agent_hears, the agent logs that it hears everyone.
        assertTrue(Logs.waitFor("слышу всех в канале"))
    }

    @Test
    fun `update notice compares build numbers`() {
        // newer is true only when both versions parse and the first is higher. A part that is not
        // a number on either side gives false.
        assertTrue(Updates.newer("1.0.25", "1.0.24"))
        assertFalse(Updates.newer("1.0.24", "1.0.25"))
        assertFalse(Updates.newer("1.0.x", "1.0.24"))
        assertFalse(Updates.newer("1.0.30", "dev"))
    }
}

object LocalNow {
    /** Текущая минута; у её конца ждём следующую, чтобы агент не счёл её прошедшей. */
    fun minute(cfg: Config): String {
        // Within the last 3 s of a minute, the 4 s sleep moves into the next minute. The returned
        // minute is then not already over when the agent checks it.
        if (java.time.LocalTime.now().second >= 57) Thread.sleep(4000)
        return java.time.LocalDateTime.now(cfg.zone).format(Memory.TIME)
    }
}
