package com.echo.agent

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Уведомляет, что вышла новая версия шлюза. */
object Updates {
    const val URL = "https://vendor.example/downloads/agent/agent.json"
    const val PAGE = "https://vendor.example/ai"
    private const val DAY_MS = 24L * 60 * 60 * 1000

    // Версия шлюза — Implementation-Version jar'а.
    val version: String = Updates::class.java.`package`?.implementationVersion ?: "dev"

    // Счётчик сборки — хвост версии (1.0.25 -> 25). Сравниваем по нему.
    fun build(v: String?): Int? = v?.substringAfterLast('.')?.toIntOrNull()

    /** Вышла ли в [latest] версия новее [current]. */
    fun newer(latest: String?, current: String = version): Boolean {
        // Only the last dot-separated number is compared, so "1.0.25" against "1.0.24" gives 25 >
        // 24, which is newer. A tail that is not a number on either side means not newer.
        val l = build(latest) ?: return false
        val c = build(current) ?: return false
        return l > c
    }

    /** Раз в сутки проверяет версию. Тихо — сбой сети не мешает шлюзу. */
    fun start() {
        if (build(version) == null) return    // версия без номера сборки (dev) — не проверяем
        Thread({
            var told: String? = null
            while (true) {
                val v = latest()
                // told holds the last version announced, so each new version is logged once per
                // run, not every day.
                if (v != null && newer(v) && v != told) { told = v
                    log("Есть новая версия шлюза: $v (у вас $version). Скачайте на $PAGE и замените папку, перенеся agent.properties и data.")
                }
                // The first check runs right after start, then every 86,400,000 ms.
                Thread.sleep(DAY_MS)
            }
        }, "updates").apply { isDaemon = true }.start()
    }

    // Опубликованная версия из манифеста; null, если её не удалось узнать.
    private fun latest(): String? = try {
        // Any failure returns null and the loop just waits a day: a 20 s timeout, a non-2xx reply,
        // bad JSON or an empty "version".
        OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
            .newCall(Request.Builder().url(URL).header("User-Agent", "echo-agent/$version").build())
            .execute().use { r ->
                if (!r.isSuccessful) null
                else JSONObject(r.body!!.string()).optString("version").takeIf { it.isNotEmpty() }
            }
    } catch (e: Exception) { null }
}
