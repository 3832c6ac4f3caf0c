/*
 * Runs the agent's main class as a separate JVM in a temporary working directory, then checks its
 * exit code and console text for each scenario. Each test either passes arguments or writes a
 * properties file into that directory and passes its name. run() starts the process, writes the
 * whole of stdin and closes it. Run collects the merged stdout and stderr on a background thread,
 * so a test can poll for a line while the program is still running or wait for it to exit.
 */
package com.echo.agent

import com.echo.client.channel.ChannelInvite
import com.echo.client.crypto.ChannelKey
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Программа целиком, как её запускает пользователь: java … MainKt [аргументы]. */
class MainTest {
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so every test gets its
     * own directory, and clean() deletes it afterwards.
     */
    private val dir: File = Files.createTempDirectory("main").toFile()
    private val key = ChannelInvite.newKey()
    /**
     * The agent form of an invite is built here: a plain invite's fragment, then a dot, the
     * unpadded base64url body "1|<channel id>|boss|n", and a literal ".sig". The tests below
     * expect main to accept this form and to store it unchanged.
     */
    private val agentLink = "https://voice-app.example/agent#" +
        ChannelInvite.encode("team@eu", key).substringAfter('#') + "." + Rig.b64("1|${key.id}|boss|n".toByteArray()) + ".sig"

    @AfterEach
    fun clean() { dir.deleteRecursively() }

    /**
     * Run wraps a started child process whose stdout is read line by line into out.
     */
    private class Run(val p: Process) {
        val out = StringBuffer()
        /**
         * The reader thread keeps the pipe drained, so a chatty child never blocks on a full
         * buffer. StringBuffer is used because the reader thread appends while the test thread
         * reads.
         */
        init { Thread { p.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }.start() }
        /**
         * waitFor does not wait for the reader thread, so the 200 ms pause gives it time to append
         * the last lines before the assertions read out. A child that does not exit within 30 s
         * fails the test, with its output as the message.
         */
        fun exit(): Int { assertTrue(p.waitFor(30, TimeUnit.SECONDS), out.toString()); Thread.sleep(200); return p.exitValue() }
        /**
         * Polls every 50 ms for up to 30 s. It returns true as soon as s appears anywhere in the
         * collected output.
         */
        fun waitFor(s: String): Boolean {
            val end = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < end) { if (s in out) return true; Thread.sleep(50) }
            return false
        }
    }

    private fun run(vararg args: String, input: String = ""): Run {
        // The child runs the same java binary and the same class path as this test run, so it
        // executes the freshly compiled classes.
        val java = ProcessHandle.current().info().command().get()
        val p = ProcessBuilder(java, "-Duser.language=ru", "-cp", System.getProperty("java.class.path"), "com.echo.agent.MainKt", *args)
            .directory(dir).redirectErrorStream(true).start()
        // All input is written at once and the stream is closed. A program that asks more
        // questions than there are lines therefore reads end of input rather than hanging.
        p.outputStream.use { it.write(input.toByteArray()) }
        return Run(p)
    }

    /**
     * Returns only the name "x.properties". The child resolves it against dir because dir is the
     * child's working directory.
     */
    private fun settings(vararg lines: String) = File(dir, "x.properties").apply { writeText(lines.joinToString("\n")) }.name

    @Test
    fun `new-channel prints an invite to a new private channel, a bad name exits 1`() {
        val r = run("new-channel", "team", "eu")
        assertEquals(0, r.exit())
        // The only output of new-channel is the invite itself, so the trimmed text must decode
        // back to the address and a private key.
        val (address, k) = ChannelInvite.decode(r.out.toString().trim())!!
        assertEquals("team@eu", address)
        assertEquals(ChannelKey.Kind.PRIVATE, k!!.kind)
        val bad = run("new-channel", "bad name!")
        assertEquals(1, bad.exit())
        assertTrue("неверное имя канала" in bad.out)
    }

    @Test
    fun `first run asks its questions, writes the settings and starts the agent`() {
        val plain = ChannelInvite.encode("team@eu", key)
        // Answers in order: a plain invite, then the agent link, an empty line, the model key, a
        // nick, and choice 2. The assertions below map these to provider=gemini, nick=Мой_бот with
        // the space turned into an underscore, and gemini.voice=Algieba with gender=male.
        val r = run(input = "$plain\n$agentLink\n\nmy-key\nМой бот\n2\n")
        assertTrue(r.waitFor("Echo agent"), r.out.toString())
        // A started agent keeps running, so the test stops it itself once the banner appears.
        r.p.destroy(); r.p.waitFor()
        assertTrue("Это обычное приглашение" in r.out, r.out.toString())
        assertTrue("записываю как есть" in r.out, r.out.toString())
        val written = File(dir, "agent.properties").readText()
        for (line in listOf("invite=$agentLink", "provider=gemini", "gemini.key=my-key", "nick=Мой_бот", "gemini.voice=Algieba", "gender=male"))
            assertTrue(line in written, written)
        assertTrue("канал team на wss://eu.voice-app.example, нейросеть gemini, ник Мой_бот" in r.out, r.out.toString())
    }

    @Test
    fun `settings are checked before the agent starts`() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // A broadcast key without its private half, encoded as an invite, is a listener's invite.
        // Below it is wrapped in the agent form with a dummy ".t.s" token.
        val listener = ChannelInvite.encode("news@eu", ChannelKey(ChannelKey.Kind.BROADCAST, ByteArray(32), pair.public.encoded, null, "news@eu"))
        // Maps each expected error text to the settings lines to write. null means the file is not
        // written at all.
        val cases = mapOf(
            "нет файла x.properties" to null,
            "это не приглашение Echo" to listOf("invite=hello", "gemini.key=k"),
            "Это приглашение в открытый канал" to listOf("invite=" + ChannelInvite.encode("team@eu", null), "gemini.key=k"),
            "приглашение слушателя" to listOf("invite=https://voice-app.example/agent#${listener.substringAfter('#')}.t.s", "gemini.key=k"),
            "не задано gemini.key" to listOf("invite=$agentLink"),
            "не задано yandex.folder" to listOf("invite=$agentLink", "provider=yandex", "yandex.key=k"),
            "provider: gemini или yandex" to listOf("invite=$agentLink", "provider=openai"),
        )
        for ((message, lines) in cases) {
            // The file from the previous case is removed first; otherwise the null case would find
            // it.
            File(dir, "x.properties").delete()
            // Every written file also gets data=data, so the failures come only from the lines
            // under test.
            if (lines != null) settings(*lines.toTypedArray(), "data=data")
            val r = run("x.properties")
            assertEquals(1, r.exit(), message)
            assertTrue(message in r.out, r.out.toString())
        }
    }

    @Test
    fun `a plain invite starts with a warning and the agent stops with exit 2 when the server closes with 4004`() {
        val server = MockWebServer()
        // канал и модель на одном сервере: оба сразу закрывают сессию кодом 4004
        repeat(3) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.close(4004, "agent removed") }
            }))
        }
        // MockWebServer serves http, so the scheme is rewritten to ws and the same URL is used for
        // both server and gemini.url.
        val url = server.url("/").toString().replaceFirst("http", "ws")
        val r = run(settings("invite=" + ChannelInvite.encode("team@eu", key), "server=$url", "gemini.key=k", "gemini.url=$url", "data=data"))
        // Exit code 2 is what main must return when the server closes with 4004. That differs from
        // the exit code 1 used for bad settings.
        assertEquals(2, r.exit())
        assertTrue("приглашение без токена агента" in r.out, r.out.toString())
        assertTrue("сервер закрыл соединение: 4004" in r.out, r.out.toString())
        // Proves that the program actually reached the mock server, rather than failing before it
        // connected.
        assertNotNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
