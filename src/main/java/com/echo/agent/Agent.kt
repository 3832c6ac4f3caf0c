package com.echo.agent

import com.echo.client.net.Tags
import com.echo.client.net.Wire
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Locale
import org.json.JSONObject

/**
 * Voice agent: streams the current speaker's audio to the model, plays the
 * model's speech into the channel in 20 ms frames while holding the floor,
 * and runs tools and reminders.
 */
class Agent(
    private val config: Config,
    private val model: VoiceModel,
    private val memory: Memory,
) : ChannelEvents, ModelEvents {

    lateinit var link: EchoLink

    private val lock = Object()
    /**
     * Insertion order is kept, which sets tagOf's first match and the order of the "cannot hear"
     * list.
     */
    private val members = LinkedHashMap<String, String>()  // nick → tag
    private var speakerNick: String? = null  // nick of the person talking now
    private var speakerTag = ""              // his tag
    private var speakerIsAgent = false       // that talker is an AI participant
    private var heard = false        // any of his frames streamed to the model yet
    @Volatile private var lastSpeaker = ""   // last person who started speaking
    @Volatile private var lastSpeakerTag = ""  // his tag ("" for an AI participant)

    /**
     * Chunks are of any length, with END markers between replies.
     */
    private val out = ArrayDeque<ShortArray>()   // TTS → channel frames
    private var floor = Floor.FREE
    private var muted = false        // reply is not for me: drop TTS frames
    private var pending = ShortArray(0)          // samples not yet sent as a frame
    private val sent = ArrayList<ShortArray>()  // frames of the current tx sent to the channel
    private var framesSent = 0                   // frames sent since the transmission began
    @Volatile private var releasedAt = 0L        // when the last speaker released: for latency logs
    private var queuedAt = 0L                    // when we were queued: for a deadline
    private var waitingSince = 0L                // someone waits for the floor: yield deadline

    private val skills = SkillLibrary(File(config.dataDir, "skills"))
    private var hears: Set<String>? = null       // tags that can hear me, from the server
    private var agentTags: Set<String> = emptySet()  // AI participants (exempt from the hearing check)
    private var hearingLogged = ""               // last "who cannot hear me" verdict logged

    /** Own tag, derived from the configured uuid. */
    private val selfTag: String by lazy { Tags.of(config.uuid) }
    private val roleFile = File(config.dataDir, "role.txt")
    private val skillFile = File(config.dataDir, "skill.txt")

    fun start() {
        skills.refresh()
        val id = skillId()
        log(
            "навык: $id" +
                if (skills.info(id) == null) " — нет такого, работаю по общим правилам" else ""
        )
        model.start(instructions(), Tools.all, this)
        link.start()
        Thread(::speakLoop, "speak").apply { isDaemon = true; start() }
        Thread(::reminderLoop, "reminders").apply { isDaemon = true; start() }
        Thread({
            while (true) {
                Thread.sleep(24L * 3600 * 1000)
                val before = skills.text(skillId())
                // The prompt is rebuilt only when the text of the selected skill changed, not on
                // every refresh.
                if (skills.refresh() && skills.text(skillId()) != before) {
                    log("навык ${skillId()} обновился")
                    model.updateInstructions(instructions())  // changed skill text → new system prompt
                }
            }
        }, "skills").apply { isDaemon = true; start() }
    }

    private fun instructions(): String {
        val core = Skill.load()
        val id = skillId()
        val info = skills.info(id)
        return core +
            "\n\n## Навык: ${info?.title(config.lang) ?: id}\n\n${skills.text(id) ?: ""}" +
            "\n\n## Этот канал\n" +
            "- Твоё имя в канале: ${config.nick}. К тебе могут обращаться и по-русски, как слышится.\n" +
            (if (config.female) "- Твой голос женский: о себе говори в женском роде " +
                "(«записала», «напомню», «не расслышала»).\n"
            else "- Твой голос мужской: о себе говори в мужском роде.\n") +
            (role().takeIf { it.isNotEmpty() }
                ?.let { "- Роль от хозяина (главнее навыка): $it\n" } ?: "") +
            "- Навык сейчас: $id. Навыки для set_skill: " +
            skills.all.joinToString("; ") { "${it.id} — ${it.title(config.lang)}" +
                if (it.description(config.lang).isEmpty()) "" else " (${it.description(config.lang)})" } +
            "\n- Язык ответов: ${config.language}, если человек не попросил другой.\n" +
            (if (config.provider == "gemini" && config.geminiSearch)
                "- Поиск Google у тебя есть (встроенный): свежее ищи им, не отвечай по памяти.\n"
            else "- Поиска в интернете у тебя нет: на просьбу найти свежее — «Искать в интернете я пока не умею».\n") +
            "- Часовой пояс: ${config.zone}. Сейчас ${time()}. В подписи каждой реплики — " +
            "местные день недели, дата и время: от них считай «через полчаса», «завтра».\n"
    }

    /** Member roster from the server: nicks paired with their tags by
     *  position (missing tags become ""), plus the set of AI participants. */
    override fun onMembers(nicks: List<String>, tags: List<String>, agents: Set<String>) {
        synchronized(lock) {
            members.clear()
            // Nicks and tags are paired by position. A nick listed twice keeps the tag of its last
            // position.
            nicks.forEachIndexed { i, n -> members[n] = if (i in tags.indices) tags[i] else "" }
            agentTags = agents
            logHearing()
        }
    }

    override fun onHears(tags: List<String>) {
        synchronized(lock) {
            hears = tags.toSet()
            logHearing()
        }
    }

    /** Log which members (other than AI participants and me) are missing
     *  from the hearing list. Only when the verdict changes. */
    private fun logHearing() {
        // Nothing is logged until the first hearing list arrives.
        val h = hears ?: return
        val deaf = members.filter { (_, tag) ->
            tag !in h && tag !in agentTags && tag != selfTag
        }.keys
        val line = if (deaf.isEmpty()) "слышу всех в канале"
            else "не слышу (не разрешили): ${deaf.joinToString()}"
        // The same verdict is logged only once, however often rosters or hearing lists repeat it.
        if (line != hearingLogged) {
            hearingLogged = line
            log(line)
        }
    }

    /** Someone waits for the floor while we talk: start the yield deadline. */
    override fun onWaiting() {
        synchronized(lock) {
            // Only the first wait during a transmission starts the clock.
            if (floor == Floor.TALKING && waitingSince == 0L) {
                waitingSince = System.currentTimeMillis()
                log("ждут эфира: договариваюсь и отпускаю")
            }
        }
    }

    /** A member joined: remember the tag and tell them about reminders that
     *  came due while they were away. */
    override fun onJoin(nick: String, tag: String) {
        synchronized(lock) { members[nick] = tag }
        log("вошёл $nick${if (tag.isNotEmpty()) " (метка $tag)" else ""}")
        val missed = memory.overdueFor(nick, tag)
        if (missed.isNotEmpty()) say(
            "[${time()}] В канал вошёл $nick. Пока его не было, пришло время " +
                "напоминаний для него: " +
                missed.joinToString("; ") { "${it.due.format(HM)} — ${it.text}" } +
                ". Скажи ему это коротко, начав с «Пока тебя не было»."
        )
    }

    override fun onLeave(nick: String, tag: String) {
        synchronized(lock) { members.remove(nick) }
        log("вышел $nick")
    }

    override fun onTalkStart(nick: String, tag: String, agent: Boolean) {
        synchronized(lock) {
            // A non-null speakerNick marks a hold in progress, so an empty nick gets a
            // placeholder.
            speakerNick = nick.ifEmpty { "кто-то" }
            speakerTag = tag
            speakerIsAgent = agent
            heard = false
        }
        log("говорит $nick${if (tag.isNotEmpty()) " (метка $tag)" else ""}")
    }

    /** Speaker audio: on the first frame of a hold announce the speaker to
     *  the model and lift mute, then stream the frames. */
    override fun onVoice(pcm: ShortArray) {
        val (nick, start) = synchronized(lock) {
            // synchronized is inline, so this return leaves onVoice itself. Frames with no
            // announced hold never reach the model.
            val sn = speakerNick ?: return  // no hold announced: drop the frame
            val st = !heard
            heard = true
            sn to st
        }
        if (start) {
            // Set only on the first streamed frame. The tools act for the person whose audio
            // actually reached the model, not for someone who held and stayed silent.
            lastSpeaker = nick
            lastSpeakerTag = synchronized(lock) { if (speakerIsAgent) "" else speakerTag }
            // A new speaker lifts a mute left by an earlier skip, so the reply to him is voiced.
            synchronized(lock) { muted = false }
            val who = when {
                speakerIsAgent -> "ИИ-участник $nick"
                isOwner(speakerTag) -> "$nick (хозяин)"  // role/skill rights live on the tag
                else -> nick
            }
            model.personStart("[${time()}] Говорит $who")
        }
        model.personAudio(pcm)
    }

    /** Hold finished: if any of it reached the model, end the turn there. */
    override fun onTalkStop() {
        val ended = synchronized(lock) {
            val h = heard
            speakerNick = null
            heard = false
            h
        }
        releasedAt = System.currentTimeMillis()
        log("отпустил")
        // personEnd is called only when the hold streamed audio. A silent hold leaves no turn to
        // close.
        if (ended) model.personEnd()
    }

    /** Server queued us while we were talking: put the frames already sent
     *  and the pending rest back at the head of `out` and wait for the grant. */
    override fun onQueued() {
        synchronized(lock) {
            if (floor == Floor.TALKING) {
                out.addFirst(pending)
                // Pushing the sent frames to the front in reverse order leaves the head as
                // sent[0], sent[1], …, pending, then the unsent chunks. An empty pending is a new
                // array, not END, so it only merges into the next frame.
                for (f in sent.asReversed()) out.addFirst(f)
                sent.clear()
                pending = ShortArray(0)
                floor = Floor.QUEUED
                queuedAt = System.currentTimeMillis()
                log("эфир занят: жду очереди")
            }
        }
    }

    override fun onGranted() {
        synchronized(lock) {
            // A grant arriving in any other state is ignored.
            if (floor == Floor.QUEUED) {  // our turn finally came: speak
                link.send(Wire.Out.TxStart)
                floor = Floor.GRANTED
                // Wakes the speak loop from its 50 ms wait so it starts at once.
                lock.notifyAll()
            }
        }
    }

    override fun onRevoked() {
        synchronized(lock) {
            log("сервер забрал эфир")
            out.clear()
            floor = Floor.FREE
            waitingSince = 0L
        }
    }

    /** Server error: on agents_wait_human drop the queued speech and go
     *  silent until a human talks. */
    override fun onError(code: String) {
        synchronized(lock) {
            if (code == "agents_wait_human") {
                log("агенты говорили подряд слишком долго: молчу, пока не заговорит человек")
                out.clear()
                floor = Floor.FREE
            }
        }
    }

    /** (Re)connected: reset the floor and the current speaker. */
    override fun onConnected() {
        synchronized(lock) {
            floor = Floor.FREE
            // Without this, a hold cut off by the disconnect would keep the speak loop from taking
            // the floor.
            speakerNick = null
            heard = false
        }
    }

    /** Configured owner: only they may change role and skill. Matched by tag. */
    private fun isOwner(tag: String): Boolean =
        config.ownerTag != null && tag == config.ownerTag

    /** Reply audio: buffer it, the speak loop paces it. */
    override fun onSpeech(pcm: ShortArray) {
        synchronized(lock) {
            if (!muted) {
                out.add(pcm)
                lock.notifyAll()
            }
        }
    }

    /** Ask the model to say something aloud. */
    private fun say(text: String) {
        // Unmuted first, so a reminder or greeting is voiced even after a skip.
        synchronized(lock) { muted = false }
        model.event(text)
    }

    /** Reply complete: seal the stream, the speak loop finishes the tx. */
    override fun onReplyDone() {
        synchronized(lock) { out.add(END); lock.notifyAll() }
    }

    /** Reply interrupted: drop the queued audio and end the transmission. */
    override fun onInterrupted() {
        // The END makes the speak loop pad what is left in pending and release the floor.
        synchronized(lock) { out.clear(); out.add(END); lock.notifyAll() }
    }

    override fun onHeard(text: String) { log("  слышу: $text") }
    override fun onSaid(text: String) { log("  говорю: $text") }

    /** Session role: runtime override from role.txt, else config.role. */
    private fun role(): String {
        val file = roleFile.takeIf { it.exists() }
        // A blank or whitespace-only file counts as absent.
        return file?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: config.role
    }

    /** Selected skill id: runtime override from skill.txt, else config.skill. */
    private fun skillId(): String {
        val file = skillFile.takeIf { it.exists() }
        return file?.readText()?.trim()?.takeIf { it.isNotEmpty() } ?: config.skill
    }

    /** Local tool: select a skill. Owner only. Persists the pick as skill.txt
     *  (empty clears it), drops the runtime role and rebuilds the instructions. */
    private fun setSkill(args: JSONObject): JSONObject {
        requireNotNull(config.ownerTag) { "хозяин не задан в настройках шлюза (owner.tag): навык меняется только там" }
        require(isOwner(lastSpeakerTag)) { "навык может менять только хозяин" }
        // Ids are matched in lower case. An empty value clears the pick and falls back to
        // config.skill.
        val id = args.optString("skill").trim().lowercase()
        require(id.isEmpty() || skills.info(id) != null) {
            "нет навыка $id; есть: ${skills.all.joinToString { it.id }}"
        }
        if (id.isEmpty()) skillFile.delete()
        else { skillFile.parentFile?.mkdirs(); skillFile.writeText(id) }
        // The role is dropped even when the skill is only cleared.
        roleFile.delete()  // the role described the old skill; a new skill takes over
        model.updateInstructions(instructions())
        val now = skillId()
        log("навык: $now")
        return JSONObject().put("ok", true).put("skill", now)
            .put("title", skills.info(now)?.title(config.lang) ?: now)
    }

    /** Local tool: set the session role. Owner only. Writes role.txt (empty
     *  clears it, falling back to config.role) and rebuilds the instructions. */
    private fun setRole(args: JSONObject): JSONObject {
        requireNotNull(config.ownerTag) { "хозяин не задан в настройках шлюза (owner.tag): роль меняется только там" }
        require(isOwner(lastSpeakerTag)) { "роль может менять только хозяин" }
        val text = args.optString("role").trim()
        if (text.isEmpty()) roleFile.delete()
        else { roleFile.parentFile?.mkdirs(); roleFile.writeText(text) }
        model.updateInstructions(instructions())
        return JSONObject().put("ok", true).put("role", role())
    }

    override fun onToolCall(id: String, name: String, args: JSONObject) {
        if (name == Tools.SKIP) {
            synchronized(lock) {
                muted = true
                // While TALKING the current transmission runs out on its own. When QUEUED, the END
                // left after clearing makes a late grant release at once after the lead-in. When
                // FREE, the speak loop drops the marker.
                if (floor != Floor.TALKING) { out.clear(); out.add(END) }
            }
            log("молчу: реплика не мне")
            model.toolResult(id, name, JSONObject().put("ok", true), false)
            return
        }
        // Any exception, a failed require included, goes back to the model as {"error": message}
        // instead of ending the callback.
        val result = try {
            when (name) {
                Tools.SET_ROLE -> setRole(args)
                Tools.SET_SKILL -> setSkill(args)
                else -> Tools.run(name, args, memory, lastSpeaker, ::tagOf)
            }
        } catch (e: Exception) { JSONObject().put("error", e.message ?: "ошибка") }
        log("инструмент $name $args → $result")
        // A skip during the call makes follow false. The result is then returned without asking
        // for speech.
        val follow = synchronized(lock) { !muted }
        model.toolResult(id, name, result, follow)
    }

    // ---- speaking -------------------------------------------------------

    /** Current tag of a channel participant (or "" if not in the list). */
    internal fun tagOf(nick: String): String =
        synchronized(lock) { members.entries.firstOrNull { it.key.equals(nick, true) }?.value ?: "" }

    /** Sends the queued speech in 20 ms frames at real-time pace, taking
     *  the floor when it is free and releasing it when the reply ends. */
    private fun speakLoop() {
        var next = System.nanoTime()
        var starvedSince = 0L  // when the queue ran dry without an END marker (0 = not starved)
        while (true) {
            var release = false
            var frame: ShortArray? = null
            synchronized(lock) {
                val now = System.currentTimeMillis()
                when (floor) {
                    Floor.FREE -> {
                        // A stray END left from a skip or an interruption must not open an empty
                        // transmission.
                        while (out.peekFirst() === END) out.pollFirst()  // leftover end markers
                        // The floor is taken only when no hold is in progress and the link is up.
                        // Otherwise the loop polls every 50 ms or until notified.
                        if (out.isNotEmpty() && speakerNick == null && link.online) {
                            val wait = if (releasedAt > 0)
                                " — через %.1f с после реплики".format((now - releasedAt) / 1000.0)
                            else ""
                            log("беру эфир$wait")
                            // Cleared so the delay since the last release is logged only once.
                            releasedAt = 0
                            link.send(Wire.Out.TxStart)
                            startTalking()
                            // Restarts the schedule so time spent idle is not "caught up" with a
                            // burst of frames.
                            next = System.nanoTime()
                            starvedSince = 0L
                        } else {
                            lock.wait(50)
                        }
                    }
                    // TxStart already went out in onGranted. startTalking puts a new lead-in
                    // before the requeued audio.
                    Floor.GRANTED -> { startTalking(); next = System.nanoTime(); starvedSince = 0L }
                    // Queued: give up and drop the answer after a minute without a grant.
                    Floor.QUEUED -> if (now - queuedAt > 60_000) {
                        log("эфир не освободился за минуту: ответ отменён")
                        // TxCancel is sent because the request is still queued on the server.
                        link.send(Wire.Out.TxCancel)  // withdraw the queued request
                        out.clear()
                        floor = Floor.FREE
                    } else {
                        lock.wait(50)
                    }
                    Floor.TALKING -> {
                        // Someone has been waiting for the floor too long: yield.
                        val flush = waitingSince > 0 && now - waitingSince > YIELD_MS
                        if (flush) {
                            log("уступаю эфир, не договорив")
                            out.clear()
                            pending = ShortArray(0)
                            release = true
                        } else {
                            // Assemble a full frame from the queued chunks.
                            while (pending.size < FRAME && out.isNotEmpty() && out.peekFirst() !== END)
                                pending += out.pollFirst()
                            when {
                                pending.size >= FRAME -> {
                                    frame = pending.copyOfRange(0, FRAME)
                                    pending = pending.copyOfRange(FRAME, pending.size)
                                    starvedSince = 0L
                                    // Remember frames past the lead-in so they can be
                                    // requeued if the server queues us (see onQueued).
                                    if (framesSent++ >= LEAD / FRAME && sent.size < 100)
                                        sent.add(frame!!)
                                }
                                // Here pending holds less than a frame. When another reply follows
                                // the END, its audio continues the same transmission without
                                // padding in between.
                                out.peekFirst() === END -> {
                                    out.pollFirst()
                                    // End of reply: send the padded rest and release,
                                    // unless another reply is already queued.
                                    if (out.isEmpty()) { frame = pending.copyOf(FRAME); pending = ShortArray(0); release = true }
                                }
                                // Model still generating: send silence, but release
                                // the floor if it stays silent longer than STARVE_MS.
                                else -> {
                                    if (starvedSince == 0L) starvedSince = now
                                    // 10 s of starvation is 500 silence frames sent before the
                                    // floor is given up.
                                    if (now - starvedSince > STARVE_MS) {
                                        log("модель замолчала посреди ответа: эфир отпущен")
                                        release = true
                                    } else {
                                        frame = ShortArray(FRAME)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Sleeping and sending happen outside the lock, so channel and model callbacks are
            // never held up for a frame's length.
            frame?.let {
                val wait = next - System.nanoTime()
                // The sleep is split into whole milliseconds plus a nanosecond remainder in 0..999
                // 999.
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                // Frames are timed against an absolute schedule, so sleep jitter does not build
                // up. If the loop falls behind, frames go out back to back until it catches up.
                next += FRAME_NS
                link.sendVoice(it)
            }
            if (release) {
                synchronized(lock) {
                    // Checked again because onRevoked or onError may have freed the floor between
                    // the two locked blocks. TxStop is sent only for a transmission still ours.
                    if (floor == Floor.TALKING) {
                        link.send(Wire.Out.TxStop)
                        waitingSince = 0L
                        log("отпускаю эфир")
                        floor = Floor.FREE
                    }
                }
            }
        }
    }

    private fun startTalking() {
        floor = Floor.TALKING
        link.beginTransmission()
        // 1920 zero samples are prepended, giving six silent frames before any speech.
        pending = ShortArray(LEAD) + pending  // lead-in of silence
        sent.clear()
        framesSent = 0
        waitingSince = 0L  // a wait belongs to the transmission it came in
    }

    // ---- reminders ------------------------------------------------------

    /** Fires reminders aloud when due and someone they are for is present. */
    private fun reminderLoop() {
        while (true) {
            // Reminders are checked every 15 s, so one can fire up to 15 s late.
            Thread.sleep(15_000)
            val busy = synchronized(lock) { speakerNick != null }
            if (busy) continue  // someone is talking: hold the reminder for the break
            for (r in memory.due { r ->
                // Addressed by nick or tag; "all" is for everyone.
                r.who.equals("all", true) || synchronized(lock) {
                    members.keys.any { it.equals(r.who, true) } ||
                    (r.tag.isNotEmpty() && members.values.contains(r.tag))
                }
            }) {
                val whom = if (r.who.equals("all", true)) "всем" else r.who
                say("[${time()}] Пора напомнить ($whom): ${r.text}. " +
                    "Скажи это в эфир одной фразой, обратившись по имени.")
            }
        }
    }

    /** Local weekday, date and time in the configured zone, for message stamps. */
    private fun time(): String =
        LocalDateTime.now(config.zone).format(NOW)

    /** State of our own transmission. */
    private enum class Floor { FREE, GRANTED, QUEUED, TALKING }

    companion object {
        /**
         * 320 samples per 20 ms means 16 000 samples per second.
         */
        private const val FRAME = Voice.FRAME        // samples per 20 ms frame
        /**
         * Checked by identity (===) everywhere, so an empty chunk from the model is never taken
         * for the end of a reply.
         */
        private val END = ShortArray(0)             // end-of-reply marker in the queue
        private const val FRAME_NS = 20_000_000L     // frame duration in nanoseconds
        private const val YIELD_MS = 4000L          // how long to keep talking while someone waits
        /**
         * At 16 kHz this is 120 ms, exactly 6 frames.
         */
        private const val LEAD = 1920               // lead-in samples of silence
        private const val STARVE_MS = 10_000L       // model silent mid-reply → release the floor
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        private val NOW = DateTimeFormatter.ofPattern("EEE yyyy-MM-dd HH:mm",
            Locale.forLanguageTag("ru"))
    }
}
