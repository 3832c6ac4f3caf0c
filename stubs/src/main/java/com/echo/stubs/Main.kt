// Заглушки для запуска агента на этой машине: здесь нет ни сервера каналов, ни серверов
// Gemini и Yandex, ни человека с приложением. Точка входа: server, model, talk, link.
package com.echo.stubs

import com.echo.client.channel.ChannelInvite
import com.echo.client.net.Tags
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "server" -> ChannelServer.run(args.getOrNull(1)?.toInt() ?: 8900)
        "model" -> ModelServer.run(args.getOrNull(1)?.toInt() ?: 8901)
        "talk" -> if (args.size >= 4) Talk.run(args[1], args[2], args[3], args.getOrNull(4), args.getOrNull(5), args.getOrNull(6)?.toInt() ?: 30) else usage()
        "link" -> if (args.size >= 3) println(link(args[1], args[2])) else usage()
        else -> usage()
    }
}

private fun usage() {
    System.err.println("""
        server [порт]                                         сервер канала (по умолчанию 8900)
        model [порт]                                          серверы Gemini Live и Yandex Realtime (8901)
        talk <сервер> <приглашение> <ник> [say.wav] [heard.wav] [секунд]   человек в канале
        link <приглашение> <ник хозяина>                      ссылка «Пригласить ИИ-участника»
    """.trimIndent())
    exitProcess(1)
}

/** uuid человека, выведенный из ника: talk входит с ним, link называет по нему хозяина. */
fun uuidOf(nick: String): String = UUID.nameUUIDFromBytes("echo-stub:${nick.lowercase()}".toByteArray()).toString()

/** Ссылка агента: данные приглашения и токен `1|id канала|метка хозяина|nonce`.подпись. */
fun link(invite: String, owner: String): String {
    val (address, key) = ChannelInvite.decode(invite) ?: run { System.err.println("это не приглашение"); exitProcess(1) }
    if (key == null) { System.err.println("канал открытый: агенту нужен закрытый"); exitProcess(1) }
    val b64 = Base64.getUrlEncoder().withoutPadding()
    val body = "1|${key.id}|${Tags.of(uuidOf(owner))}|${UUID.randomUUID()}".toByteArray()
    // Подпись сервера: агент её не проверяет, заглушка сервера тоже.
    val token = b64.encodeToString(body) + "." + b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body))
    return "https://voice-app.example/agent#" + ChannelInvite.encode(address, key).substringAfter('#') + "." + token
}
