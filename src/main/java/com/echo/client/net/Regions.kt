/*
 * Maps a region code to its channel server's WebSocket URL.
 */
package com.echo.client.net

/** Серверы каналов по регионам. */
object Regions {
    fun url(region: String): String = "wss://$region.voice-app.example"
}
