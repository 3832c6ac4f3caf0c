/*
 * Seals and opens voice frames. encrypt builds the 12-byte header from the transmission id and
 * frame counter, and uses it as both the GCM nonce and the associated data before appending the
 * ciphertext and tag. decrypt reverses this and returns null on any mismatch. A nonce must not
 * repeat under one key, so each transmission takes a fresh random id from newTransmissionId, and
 * its counter must differ from frame to frame.
 */
package com.echo.client.crypto

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Голосовой кадр: заголовок 12 байт (id передачи 8 байт, номер кадра 4 байта, big-endian),
 * за ним Opus-пакет под AES-256-GCM. Заголовок — и nonce, и связанные данные.
 */
object ChannelCrypto {
    private const val HEADER = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    data class Header(val txId: Long, val counter: Int)

    fun newTransmissionId(): Long = random.nextLong()

    fun encrypt(key: ChannelKey, txId: Long, counter: Int, opus: ByteArray): ByteArray {
        // For example, txId 1 and counter 2 give the bytes 00 00 00 00 00 00 00 01 00 00 00 02.
        val header = ByteBuffer.allocate(HEADER).putLong(txId).putInt(counter).array()
        return header + cipher(Cipher.ENCRYPT_MODE, key, header).doFinal(opus)
    }

    /** null, если кадр короче заголовка. */
    fun header(frame: ByteArray): Header? =
        if (frame.size < HEADER) null else ByteBuffer.wrap(frame).let { Header(it.long, it.int) }

    /** Opus-пакет; null, если кадр не сходится с ключом или подделан. */
    fun decrypt(key: ChannelKey, frame: ByteArray): ByteArray? {
        // The shortest valid frame is 12 header bytes plus a 16-byte tag, which is 28 bytes.
        if (frame.size < HEADER + TAG_BITS / 8) return null
        return try {
            // A wrong key or any changed byte of the header or body makes doFinal throw a
            // GeneralSecurityException, and the result is null.
            cipher(Cipher.DECRYPT_MODE, key, frame.copyOf(HEADER)).doFinal(frame, HEADER, frame.size - HEADER)
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    /**
     * A new Cipher is created on every call, so no Cipher instance is shared between calls or
     * threads.
     */
    private fun cipher(mode: Int, key: ChannelKey, header: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key.secret, "AES"), GCMParameterSpec(TAG_BITS, header))
            updateAAD(header)
        }
}
