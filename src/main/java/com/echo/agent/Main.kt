/*
 * Starts the voice agent from the command line: it either prints a fresh channel invite or loads a
 * properties file and joins a channel. Control runs from config loading through invite decoding
 * and voice model choice to the server URL, then builds Agent and EchoLink and wires them to each
 * other before the agent starts. Bad input exits with status 1, and a stopped link exits with 2.
 */
package com.echo.agent

import com.echo.client.channel.ChannelAddress
import com.echo.client.channel.ChannelInvite
import com.echo.client.net.Regions
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.firstOrNull() == "new-channel") {
        // Missing arguments fall back to "helper" and "us", so a bare "new-channel" parses
        // "helper@us".
        val name = ChannelAddress.parse(args.getOrElse(1) { "helper" } + "@" + args.getOrElse(2) { "us" }, "us", true)
        if (name == null) { System.err.println("неверное имя канала"); exitProcess(1) }
        println(ChannelInvite.encode(name, ChannelInvite.newKey()))
        return
    }
    val config = args.firstOrNull() ?: "agent.properties"
    val file = File(config)
    // Setup only runs when no argument was given and the default file is missing; a missing
    // explicit path is left to Config.load.
    if (!file.exists() && args.isEmpty() && !Setup.run(file)) exitProcess(1)
    val cfg = try { Config.load(file) } catch (e: IllegalArgumentException) {
        System.err.println(e.message)
        exitProcess(1)
    }
    val agentInvite = ChannelInvite.decodeAgent(cfg.invite)
    // The agent form is tried first, and its first two parts become address and key; the plain
    // form is the fallback and carries no token.
    val (address, key) = agentInvite?.let { it.first to it.second } ?: ChannelInvite.decode(cfg.invite) ?: run {
        System.err.println("invite: это не приглашение Echo (https://voice-app.example/agent#… из «Пригласить ИИ-участника»)")
        exitProcess(1)
    }
    val token = agentInvite?.third
    if (token == null) log("Внимание: приглашение без токена агента — в канале агент будет выглядеть как человек, без значка «ИИ» и без согласия людей. Возьмите приглашение в Echo: канал → «Пригласить ИИ-участника».")
    // A null key means an open channel.
    if (key == null) { System.err.println("Агент работает только в закрытых каналах: приватных, по паролю, вещательных. Это приглашение в открытый канал."); exitProcess(1) }
    if (key.listenOnly) { System.err.println("Это приглашение слушателя вещательного канала: агенту нужно приглашение с правом говорить."); exitProcess(1) }

    val brain: VoiceModel = when (cfg.provider) {
        "gemini" -> GeminiLive(cfg.need("gemini.key"), cfg.get("gemini.model", Config.GEMINI_MODEL), cfg.get("gemini.voice", "Kore"), cfg.geminiSearch,
            cfg.get("gemini.url", "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent"))
        "yandex" -> YandexRealtime(
            cfg.need("yandex.key"), cfg.need("yandex.folder"),
            cfg.get("yandex.model", "speech-realtime-250923"),
            cfg.get("yandex.voice", "dasha"),
            cfg.get("yandex.rate", "44100").toInt(),
            cfg.get("yandex.role", "").ifEmpty { null },
            cfg.get("yandex.url", "wss://ai.api.cloud.yandex.net/v1/realtime/openai"),
        )
        else -> { System.err.println("provider: gemini или yandex"); exitProcess(1) }
    }
    // An explicit server in the config overrides the lookup by the address's region.
    val url = cfg.server ?: Regions.url(ChannelAddress.region(address))
    log("Echo agent ${Updates.version}: канал ${ChannelAddress.name(address)} на $url, нейросеть ${cfg.provider}, ник ${cfg.nick}")
    Updates.start()
    val agent = Agent(cfg, brain, Memory(File(cfg.dataDir, "memory.json"), cfg.zone))
    val link = EchoLink(url, key, cfg.uuid, cfg.nick, agent, token, if (cfg.provider == "gemini") "Google Gemini" else "Yandex AI Studio")
    // Set after construction because Agent and EchoLink each need the other.
    agent.link = link
    link.stopped = { exitProcess(2) }
    // On shutdown the link is closed before the model.
    Runtime.getRuntime().addShutdownHook(Thread { link.close(); brain.close() })
    agent.start()
    // Joining the current thread never returns, which keeps the process alive until exitProcess or
    // a shutdown.
    Thread.currentThread().join()
}
