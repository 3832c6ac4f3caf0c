/*
 * Builds and reads invite links. encode joins the address, kind and base64url key parts with '|',
 * encodes the result as base64url without padding, and puts it after the link's '#'. decode and
 * decodeAgent take the fragment of an http or https URI and pass it to payload. payload validates
 * every field and rebuilds the ChannelKey, so encode's output decodes back to the same address and
 * key.
 */
package com.echo.client.channel

import com.echo.client.crypto.ChannelKey
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

/**
 * Приглашение в канал: `https://voice-app.example/join#<данные>`, данные — base64url от
 * `адрес|вид|секрет|открытый ключ|закрытый ключ`. Ссылка агента: путь `/agent`, во фрагменте
 * `<данные>.<токен агента>`.
 */
object ChannelInvite {
    private const val BASE = "https://voice-app.example/join#"
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()

    /** Ключ нового приватного канала. */
    fun newKey(): ChannelKey = ChannelKey(ChannelKey.Kind.PRIVATE, ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** Приглашение; [key] null — открытый канал. */
    fun encode(address: String, key: ChannelKey?): String {
        // An open channel has two fields. A keyed one always has five, and a missing talk key is
        // written as an empty string, which payload reads back as null.
        val parts = if (key == null) listOf(address, "open")
            else listOf(address, key.kind.name.lowercase(), b64(key.secret), b64(key.talkPublic), b64(key.talkPrivate))
        return BASE + enc.encodeToString(parts.joinToString("|").toByteArray())
    }

    /** (адрес, ключ) обычного приглашения, ключ null у открытого канала; null — не приглашение. */
    fun decode(text: String): Pair<String, ChannelKey?>? {
        val fragment = fragment(text) ?: return null
        return payload(fragment)
    }

    /** (адрес, ключ, токен) ссылки «Пригласить ИИ-участника»; null — не она или канал открытый. */
    fun decodeAgent(text: String): Triple<String, ChannelKey, String>? {
        val uri = try { URI(text.trim()) } catch (e: Exception) { return null }
        if (uri.path != "/agent") return null
        val fragment = fragment(text) ?: return null
        // The token follows the first '.' in the fragment. The base64url alphabet has no '.', so
        // the split is unambiguous. An empty token gives null.
        val token = fragment.substringAfter('.', "").ifEmpty { return null }
        val (address, key) = payload(fragment.substringBefore('.')) ?: return null
        // Agent links must carry a key, so an open channel gives null here.
        return Triple(address, key ?: return null, token)
    }

    private fun fragment(text: String): String? = try {
        // The raw fragment is used, so it is not percent-decoded. An empty fragment counts as no
        // fragment.
        URI(text.trim()).takeIf { it.scheme == "https" || it.scheme == "http" }?.rawFragment?.ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    private fun payload(data: String): Pair<String, ChannelKey?>? {
        // Malformed base64 throws IllegalArgumentException, and the result is null.
        val f = try { String(dec.decode(data)).split('|') } catch (e: IllegalArgumentException) { return null }
        // The address must already be normalized and include its region. parse with regionOptional
        // false must return it unchanged, so "Team@EU" or "team" is rejected.
        val address = f[0].takeIf { ChannelAddress.parse(it, "", false) == it } ?: return null
        if (f.getOrNull(1) == "open") return address to null
        if (f.size != 5) return null
        return try {
            // An unknown kind makes valueOf throw IllegalArgumentException, which the catch below
            // turns into null.
            val kind = ChannelKey.Kind.valueOf(f[1].uppercase())
            val secret = dec.decode(f[2]).takeIf { it.size == 32 } ?: return null
            val public = dec.decode(f[3]).takeIf { it.isNotEmpty() }
            // A broadcast key must carry its talk public key, because its id is derived from that
            // key.
            if (kind == ChannelKey.Kind.BROADCAST && public == null) return null
            // The address is passed on because a broadcast key's id depends on it.
            address to ChannelKey(kind, secret, public, dec.decode(f[4]).takeIf { it.isNotEmpty() }, address)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun b64(b: ByteArray?): String = enc.encodeToString(b ?: ByteArray(0))
}
