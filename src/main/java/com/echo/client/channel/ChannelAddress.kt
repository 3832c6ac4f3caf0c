/*
 * Validates, normalizes and splits channel addresses of the form name@region.
 */
package com.echo.client.channel

/** Адрес канала: `имя@регион`, в нижнем регистре. */
object ChannelAddress {
    /**
     * A name starts with a lowercase letter or digit and is 1 to 32 characters long in total. A
     * region is 2 to 8 lowercase letters.
     */
    private val NAME = Regex("^[a-z0-9][a-z0-9_-]{0,31}$")
    private val REGION = Regex("^[a-z]{2,8}$")

    /**
     * Нормализованный `имя@регион` или null, если имя или регион неверны.
     * Без `@` регион — [defaultRegion], если [regionOptional], иначе null.
     */
    fun parse(text: String, defaultRegion: String, regionOptional: Boolean): String? {
        val t = text.trim().lowercase()
        val name = t.substringBefore('@')
        // The text is split at the first '@'. " Team@EU " becomes "team@eu", while "a@b@c" fails
        // because the region "b@c" does not match. "team" with regionOptional and default "Eu"
        // becomes "team@eu".
        val region = if ('@' in t) t.substringAfter('@') else if (regionOptional) defaultRegion.lowercase() else return null
        return if (NAME.matches(name) && REGION.matches(region)) "$name@$region" else null
    }

    fun name(address: String): String = address.substringBefore('@')

    fun region(address: String): String = address.substringAfter('@')
}
