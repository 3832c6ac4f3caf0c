/*
 * Holds a channel's key material and derives the public channel id from it. The server matches
 * participants by that id, and the secret itself is never used in it. For private and password
 * channels the id is 18 bytes of SHA-256 over a fixed prefix plus the secret, which gives 24
 * base64url characters. For a broadcast channel it is 12 characters from the address, a '.', then
 * 24 characters from the talk public key.
 */
package com.echo.client.crypto

import java.security.MessageDigest
import java.util.Base64

/**
 * Ключ закрытого канала. Голос шифруется [secret]; вещательный канал держит ещё
 * ключ права говорить (Ed25519): у говорящего обе половины, у слушателя только открытая.
 */
class ChannelKey(
    val kind: Kind,
    /** 32 байта: общий секрет канала (у вещательного — секрет слушания). */
    val secret: ByteArray,
    /** Открытый ключ права говорить (X.509), только у вещательного. */
    val talkPublic: ByteArray? = null,
    /** Закрытый ключ права говорить (PKCS#8); у слушателя его нет. */
    val talkPrivate: ByteArray? = null,
    /** Адрес канала: от него зависит id вещательного канала. */
    address: String = "",
) {
    enum class Kind { PRIVATE, PASSWORD, BROADCAST }

    /** Слушатель вещательного канала: говорить не может. */
    val listenOnly: Boolean get() = kind == Kind.BROADCAST && talkPrivate == null

    /**
     * По нему сервер сводит участников. Выводится хэшем, секрет на сервер не попадает;
     * у вещательного — из адреса и открытого ключа: по второй части сервер сверяет bc_auth.
     */
    val id: String =
        if (kind == Kind.BROADCAST) hash("echo-channel|$address".toByteArray(), 9) + "." + hash(talkPublic!!, 18)
        else hash("echo-channel|".toByteArray() + secret, 18)

    companion object {
        // Truncates a SHA-256 digest to size bytes and base64url-encodes it without padding. size
        // must be at most 32, because copyOf pads longer requests with zero bytes.
        fun hash(data: ByteArray, size: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(data).copyOf(size))
    }
}
