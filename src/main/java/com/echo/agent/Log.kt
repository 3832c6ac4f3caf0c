/*
 * Console output helpers. log prefixes a local HH:mm:ss time, say prints a line, and plain first
 * replaces characters the console charset cannot encode with near ASCII forms or '?'. The charset
 * is read once from the stdout.encoding property; when it is absent or unknown, text is printed
 * unchanged.
 */
package com.echo.agent

import java.nio.charset.Charset
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Кодировка консоли; null, если её не удалось определить. */
private val out: Charset? = try { Charset.forName(System.getProperty("stdout.encoding")) } catch (e: Throwable) { null }

/** Строка в консоль с временной меткой. */
fun log(s: String) = say("${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))} $s")

/** Строка в консоль без метки. */
fun say(s: String) {
    println(plain(s))
}

/** Заменяет символы, которых нет в кодировке консоли, на близкие ASCII или '?'. */
fun plain(s: String): String {
    // A new encoder is made on each call because one CharsetEncoder must not be shared across
    // threads. With no known charset, text passes unchanged.
    val enc = out?.newEncoder() ?: return s
    // If the whole string encodes, it is returned as is and the per-character loop is skipped.
    if (enc.canEncode(s)) return s                           // консоль выводит всё — не трогаем
    return buildString {
        // Each char is checked alone, so an emoji's two surrogates become "??". On an ASCII
        // console, "«ok»" prints as "ok" in plain double quotes.
        for (c in s) append(if (enc.canEncode(c)) c.toString() else when (c) {
            '«', '»', '“', '”', '„' -> "\""
            '–', '—' -> "-"
            '…' -> "..."
            '→' -> "->"
            '✓' -> "+"
            else -> "?"
        })
    }
}
