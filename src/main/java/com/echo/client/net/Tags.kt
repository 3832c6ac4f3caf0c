/*
 * A tag is the first 5 bytes of SHA-256 over the trimmed, lowercased uuid, written as 10 lowercase
 * hex characters. Case and surrounding spaces do not change it.
 */
package com.echo.client.net

import java.security.MessageDigest

/** Публичная метка участника: короткий хэш его uuid. По меткам участники названы в протоколе. */
object Tags {
    fun of(uuid: String): String =
        MessageDigest.getInstance("SHA-256").digest(uuid.trim().lowercase().toByteArray())
            .take(5).joinToString("") { "%02x".format(it) }
}
