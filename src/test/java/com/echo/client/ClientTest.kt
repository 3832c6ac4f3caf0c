/*
 * Unit tests for the client side of channels: address parsing, invite links in their plain, agent,
 * open and listener forms, channel ids, frame encryption, replay checks, wire JSON and broadcast
 * challenge answers. speaker is a broadcast key holding both Ed25519 halves. Copying it without
 * the private half gives the listen-only key that several tests compare against.
 */
package com.echo.client

import com.echo.client.channel.ChannelAddress
import com.echo.client.channel.ChannelInvite
import com.echo.client.crypto.BroadcastKeys
import com.echo.client.crypto.ChannelCrypto
import com.echo.client.crypto.ChannelKey
import com.echo.client.crypto.ReplayGuard
import com.echo.client.net.Wire
import java.security.KeyPairGenerator
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val speaker = ChannelKey(ChannelKey.Kind.BROADCAST, ByteArray(32) { 1 }, pair.public.encoded, pair.private.encoded, "news@eu")

    @Test
    fun `channel addresses are normalised or refused`() {
        // Surrounding spaces are trimmed and case is lowered. The default region "us" is added
        // only when the third argument is true; otherwise a bare name is refused.
        assertEquals("team@eu", ChannelAddress.parse(" Team@EU ", "us", false))
        assertEquals("team@us", ChannelAddress.parse("team", "us", true))
        assertNull(ChannelAddress.parse("team", "us", false))
        // Refused: a space, an empty name, an empty region, a digit in the region, a leading
        // hyphen, and a 33-character name.
        for (bad in listOf("bad name@eu", "@eu", "team@", "team@e1", "-x@eu", "a".repeat(33) + "@eu")) assertNull(ChannelAddress.parse(bad, "us", true), bad)
        assertEquals("team", ChannelAddress.name("team@eu"))
        assertEquals("eu", ChannelAddress.region("team@eu"))
    }

    @Test
    fun `invites decode as plain, agent, open and listener links`() {
        val key = ChannelInvite.newKey()
        val plain = ChannelInvite.encode("team@eu", key)
        val (address, k) = ChannelInvite.decode(plain)!!
        assertEquals("team@eu", address)
        assertEquals(key.id, k!!.id)
        assertNull(ChannelInvite.decodeAgent(plain))
        // The /agent path alone is not enough; without a token after the key part, decodeAgent
        // refuses the link.
        assertNull(ChannelInvite.decodeAgent("https://x/agent#" + plain.substringAfter('#')))

        // The host is not checked: a link on another host is still accepted as an agent link. The
        // token comes back as everything after the key part.
        val agent = "https://other.host/agent#" + plain.substringAfter('#') + ".MXxpZHxib3NzfG4.sig"
        val (a, ak, token) = ChannelInvite.decodeAgent(agent)!!
        assertEquals("team@eu", a)
        assertArrayEquals(key.secret, ak.secret)
        assertEquals("MXxpZHxib3NzfG4.sig", token)
        assertNull(ChannelInvite.decode(agent))

        val open = ChannelInvite.encode("lobby@eu", null)
        assertEquals("lobby@eu" to null, ChannelInvite.decode(open))
        // An open channel has no key, so it cannot be given to an agent.
        assertNull(ChannelInvite.decodeAgent("https://x/agent#" + open.substringAfter('#') + ".t.s"))

        // Removing the private half turns the key listen-only, yet the id stays the same. The id
        // therefore does not depend on the private key.
        val listener = ChannelInvite.decode(ChannelInvite.encode("news@eu", ChannelKey(ChannelKey.Kind.BROADCAST, speaker.secret, speaker.talkPublic, null, "news@eu")))!!.second!!
        assertTrue(listener.listenOnly)
        assertFalse(ChannelInvite.decode(ChannelInvite.encode("news@eu", speaker))!!.second!!.listenOnly)
        assertEquals(speaker.id, listener.id)

        // The bad links are: not a URL, no fragment, a fragment that is not base64, and a base64
        // fragment whose fields are still refused.
        for (bad in listOf("hello", "https://voice-app.example/join", "https://voice-app.example/join#%%%",
            "https://voice-app.example/join#" + java.util.Base64.getUrlEncoder().encodeToString("team@eu|private|AAAA||".toByteArray()))) {
            assertNull(ChannelInvite.decode(bad), bad)
            assertNull(ChannelInvite.decodeAgent(bad), bad)
        }
    }

    @Test
    fun `channel ids reveal no secret and tie a broadcast channel to its address and talk key`() {
        val key = ChannelInvite.newKey()
        // The id must not contain the secret in the base64url form used by invites.
        assertFalse(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(key.secret) in key.id)
        assertNotEquals(key.id, ChannelInvite.newKey().id)
        // A broadcast id changes with the address and with the talk public key, so neither can be
        // swapped while keeping the id.
        assertNotEquals(speaker.id, ChannelKey(ChannelKey.Kind.BROADCAST, speaker.secret, speaker.talkPublic, null, "other@eu").id)
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public.encoded
        assertNotEquals(speaker.id, ChannelKey(ChannelKey.Kind.BROADCAST, speaker.secret, other, null, "news@eu").id)
    }

    @Test
    fun `frames decrypt only with the channel key and untouched`() {
        val key = ChannelInvite.newKey()
        // The transmission 42 and counter 7 can be read back from the frame without the key.
        val frame = ChannelCrypto.encrypt(key, 42L, 7, byteArrayOf(1, 2, 3))
        assertEquals(ChannelCrypto.Header(42L, 7), ChannelCrypto.header(frame))
        assertArrayEquals(byteArrayOf(1, 2, 3), ChannelCrypto.decrypt(key, frame))
        assertNull(ChannelCrypto.decrypt(ChannelInvite.newKey(), frame))
        // Changing any single byte, header included, makes decryption fail, so the header is
        // covered by authentication too.
        for (i in frame.indices) assertNull(ChannelCrypto.decrypt(key, frame.copyOf().also { it[i] = (it[i] + 1).toByte() }), "байт $i")
        // 11 bytes are too short for a header, and a frame cut to 20 bytes does not decrypt.
        assertNull(ChannelCrypto.header(ByteArray(11)))
        assertNull(ChannelCrypto.decrypt(key, frame.copyOf(20)))
    }

    @Test
    fun `replay guard accepts only a higher counter within a transmission`() {
        val g = ReplayGuard()
        // Within one transmission only a higher counter passes: an equal counter is REPEAT and a
        // lower one is OLD. A new transmission id starts over from 0.
        assertEquals(ReplayGuard.Verdict.OK, g.check(ChannelCrypto.Header(1, 0)))
        assertEquals(ReplayGuard.Verdict.OK, g.check(ChannelCrypto.Header(1, 5)))
        assertEquals(ReplayGuard.Verdict.REPEAT, g.check(ChannelCrypto.Header(1, 5)))
        assertEquals(ReplayGuard.Verdict.OLD, g.check(ChannelCrypto.Header(1, 3)))
        assertEquals(ReplayGuard.Verdict.OK, g.check(ChannelCrypto.Header(2, 0)))
    }

    @Test
    fun `wire messages parse by type and serialise in snake case`() {
        assertEquals(Wire.In.Members(listOf("Bob", "Eve"), listOf("b1", "e1"), mapOf("a1" to "Google Gemini")),
            Wire.fromJson("""{"type":"members","nicks":["Bob","Eve"],"tags":["b1","e1"],"agents":{"a1":"Google Gemini"}}"""))
        assertEquals(Wire.In.TxStart("Bob", "b1", true), Wire.fromJson("""{"type":"tx_start","nick":"Bob","tag":"b1","agent":true}"""))
        assertEquals(Wire.In.AgentHears(listOf("b1")), Wire.fromJson("""{"type":"agent_hears","tags":["b1"]}"""))
        assertEquals(Wire.In.Error("agents_wait_human"), Wire.fromJson("""{"type":"error","code":"agents_wait_human"}"""))
        assertEquals(Wire.In.TxGranted, Wire.fromJson("""{"type":"tx_granted"}"""))
        // An unknown type gives Unknown, not null. Only non-JSON text or a missing type gives
        // null.
        assertEquals(Wire.In.Unknown, Wire.fromJson("""{"type":"future_thing"}"""))
        assertNull(Wire.fromJson("not json"))
        assertNull(Wire.fromJson("""{"nick":"Bob"}"""))
        assertEquals("""{"type":"tx_cancel"}""", Wire.toJson(Wire.Out.TxCancel))
        val auth = org.json.JSONObject(Wire.toJson(Wire.Out.BcAuth("s", "p")))
        // Fields are written in snake case, so publicKey becomes public_key.
        assertEquals("bc_auth s p", "${auth["type"]} ${auth["signature"]} ${auth["public_key"]}")
    }

    @Test
    fun `only a broadcast speaker answers a challenge`() {
        // The answer is "signature|public key", both in base64url. The signature covers the
        // challenge's bytes and verifies with the speaker's public key.
        val answer = BroadcastKeys.answer(speaker, "c-1")!!.split('|')
        val dec = java.util.Base64.getUrlDecoder()
        assertArrayEquals(speaker.talkPublic, dec.decode(answer[1]))
        assertTrue(java.security.Signature.getInstance("Ed25519").apply { initVerify(pair.public); update("c-1".toByteArray()) }.verify(dec.decode(answer[0])))
        // A private channel key and a listener key, which lacks the private half, both give null.
        assertNull(BroadcastKeys.answer(ChannelInvite.newKey(), "c-1"))
        assertNull(BroadcastKeys.answer(ChannelKey(ChannelKey.Kind.BROADCAST, speaker.secret, speaker.talkPublic, null, "news@eu"), "c-1"))
    }
}
