// Заглушка человека с приложением: входит в канал через EchoLink агента, печатает события,
// говорит say.wav одной передачей по 20 мс, всё услышанное пишет в heard.wav.
package com.echo.stubs

import com.echo.agent.ChannelEvents
import com.echo.agent.EchoLink
import com.echo.agent.Pcm
import com.echo.agent.log
import com.echo.client.channel.ChannelInvite
import com.echo.client.net.Wire
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.system.exitProcess

object Talk {
    private val FORMAT = AudioFormat(16_000f, 16, 1, true, false)

    fun run(server: String, invite: String, nick: String, say: String?, heardFile: String?, seconds: Int) {
        val key = (ChannelInvite.decodeAgent(invite)?.second ?: ChannelInvite.decode(invite)?.second)
            ?: run { System.err.println("нужно приглашение в закрытый канал"); exitProcess(1) }
        val speech = say?.let { read(File(it)) }
        val heard = ByteArrayOutputStream()
        val lock = Object()
        var connected = false
        var busy = false     // эфир держит кто-то другой
        var granted = true   // наш tx_start не в очереди
        lateinit var link: EchoLink
        link = EchoLink(server, key, uuidOf(nick), nick, object : ChannelEvents {
            override fun onConnected() = synchronized(lock) { connected = true; lock.notifyAll() }
            override fun onMembers(nicks: List<String>, tags: List<String>, agents: Set<String>) =
                log("в канале: ${nicks.zip(tags).joinToString { "${it.first} (${it.second})" }}; ИИ: ${agents.joinToString()}")
            override fun onJoin(nick: String, tag: String) = log("вошёл $nick ($tag)")
            override fun onLeave(nick: String, tag: String) = log("вышел $nick")
            override fun onTalkStart(nick: String, tag: String, agent: Boolean) =
                synchronized(lock) { busy = true; log("говорит $nick${if (agent) " (ИИ)" else ""}") }
            override fun onTalkStop() = synchronized(lock) { busy = false; lock.notifyAll(); log("эфир свободен") }
            override fun onVoice(pcm: ShortArray) = synchronized(heard) { heard.write(Pcm.toBytes(pcm)) }
            override fun onQueued() = synchronized(lock) { granted = false; log("эфир занят: в очереди") }
            override fun onGranted() = synchronized(lock) { granted = true; lock.notifyAll(); link.send(Wire.Out.TxStart) }
            override fun onWaiting() = log("ждут эфира")
            override fun onError(code: String) = log("ошибка: $code")
        })
        link.start()
        val end = System.currentTimeMillis() + seconds * 1000L
        if (speech != null) {
            synchronized(lock) {
                while (!connected || busy) lock.wait(100)
            }
            Thread.sleep(1000)   // состав канала успевает прийти
            link.send(Wire.Out.TxStart)
            Thread.sleep(200)
            synchronized(lock) { while (!granted) lock.wait(100) }
            log("говорю ${speech.size / 16} мс")
            link.beginTransmission()
            var next = System.nanoTime()
            for (i in speech.indices step 320) {
                link.sendVoice(speech.copyOfRange(i, minOf(i + 320, speech.size)).copyOf(320))
                next += 20_000_000L
                (next - System.nanoTime()).takeIf { it > 0 }?.let { Thread.sleep(it / 1_000_000, (it % 1_000_000).toInt()) }
            }
            link.send(Wire.Out.TxStop)
            log("отпустил эфир")
        }
        Thread.sleep((end - System.currentTimeMillis()).coerceAtLeast(0))
        link.close()
        heardFile?.let {
            val b = synchronized(heard) { heard.toByteArray() }
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(b), FORMAT, b.size / 2L), AudioFileFormat.Type.WAVE, File(it))
            log("услышано ${b.size / 32} мс → $it")
        }
        exitProcess(0)
    }

    /** WAV 16 кГц, моно, 16 бит. */
    private fun read(f: File): ShortArray {
        val s = AudioSystem.getAudioInputStream(f)
        val fm = s.format
        require(fm.sampleRate == 16_000f && fm.channels == 1 && fm.sampleSizeInBits == 16 && !fm.isBigEndian) {
            "${f.path}: нужен WAV 16 кГц, моно, 16 бит"
        }
        return Pcm.fromBytes(s.readBytes())
    }
}
