/*
 * Proves the right to speak in a broadcast channel. answer signs the server's challenge text,
 * encoded as UTF-8 bytes, with the Ed25519 private key stored as PKCS#8. It returns
 * "signature|publicKey", both base64url without padding. Listeners and non-broadcast keys get
 * null.
 */
package com.echo.client.crypto

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** Право говорить в вещательном канале. */
object BroadcastKeys {
    /** `подпись|открытый ключ` (base64url) на вызов сервера; null, если ключ не говорящего вещательного. */
    fun answer(key: ChannelKey, challenge: String): String? {
        if (key.kind != ChannelKey.Kind.BROADCAST) return null
        val private = key.talkPrivate ?: return null
        val sig = Signature.getInstance("Ed25519").apply {
            initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(private)))
            update(challenge.toByteArray())
        }.sign()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(sig) + "|" + b64.encodeToString(key.talkPublic)
    }
}
