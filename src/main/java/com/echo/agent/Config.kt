package com.echo.agent

import com.echo.client.channel.ChannelInvite
import java.io.File
import java.time.ZoneId
import java.util.Base64
import java.util.Properties
import java.util.UUID

/** Конфигурация агента из agent.properties. */
class Config(private val p: Properties, val dataDir: File) {

    /** Стабильный UUID пира: читается из файла `uuid` в [dataDir], при первом запуске
     *  генерируется и сохраняется туда же. */
    val uuid: String by lazy {
        val f = File(dataDir, "uuid")
        val existing = f.takeIf { it.exists() }?.readText()?.trim()
        // A missing, empty or blank file yields a new UUID that overwrites it.
        if (!existing.isNullOrEmpty()) existing
        else UUID.randomUUID().toString().also { dataDir.mkdirs(); f.writeText(it) }
    }

    /** invite канала (обязательный ключ). */
    val invite: String get() = need("invite")

    /** Адрес сервера; null, если не задан. */
    val server: String? get() = p.getProperty("server")?.trim()?.ifEmpty { null }

    /** Тэг владельца: явное `owner.tag` (в нижнем регистре) или владелец токена invite;
     *  null, если определить не удалось. */
    val ownerTag: String? get() = (p.getProperty("owner.tag")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() })
        ?: p.getProperty("invite")?.trim()?.let { ChannelInvite.decodeAgent(it)?.third?.let(::tokenOwner) }

    val nick: String get() = get("nick", "Helper")

    /** LLM-провайдер речевого контура: gemini (дефолт) | yandex. */
    val provider: String get() = get("provider", "gemini").lowercase()

    /** Google-поиск для Gemini; по умолчанию включён. */
    val geminiSearch: Boolean get() = get("gemini.search", "true").toBoolean()

    val role: String get() = get("role", "")

    /** Навык агента, по умолчанию `secretary`. */
    val skill: String get() = get("skill", SkillLibrary.DEFAULT).lowercase()

    /** Код языка навыка: ru для русского, иначе en. */
    val lang: String get() = if (language.lowercase().let { it.startsWith("рус") || it.startsWith("ru") }) "ru" else "en"

    /** Часовой пояс агента (IANA, напр. `Asia/Yekaterinburg`); по умолчанию системный. */
    val zone: ZoneId get() =
        p.getProperty("timezone")?.trim()?.ifEmpty { null }?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()

    /** Пол агента: явный `gender` (female|male, f/m, ж/м), иначе — женский yandex.voice
     *  при провайдере yandex. */
    val female: Boolean get() {
        // Any other gender value, including an unset one, falls through to the voice check.
        when (get("gender", "").lowercase()) {
            "female", "f", "ж" -> return true
            "male", "m", "м" -> return false
        }
        val v = p.getProperty("yandex.voice")?.trim()?.lowercase().orEmpty()
        // An explicit gender wins; a female yandex.voice counts only when the provider is yandex.
        return v in FEMALE_VOICES && provider == "yandex"
    }

    /** Язык агента, по умолчанию «русский». */
    val language: String get() = get("language", "русский")

    /**
     * Blank values count as unset, so "key= " falls back to the default.
     */
    fun get(key: String, default: String): String =
        p.getProperty(key)?.trim()?.ifEmpty { null } ?: default

    fun need(key: String): String = p.getProperty(key)?.trim()?.ifEmpty { null }
        ?: throw IllegalArgumentException("agent.properties: не задано $key")

    companion object {
        /** Модель Gemini агента. */
        const val GEMINI_MODEL = "models/gemini-2.5-flash-native-audio-preview-12-2025"

        /** Женские yandex-голоса, по ним [female] определяется из yandex.voice. */
        val FEMALE_VOICES = setOf(
            "sofia", "vera", "irina", "dasha", "alena",
            "jane", "omazh", "marina", "julia", "lera",
            "masha", "alexandra", "oksana",
        )

        /** Владелец из неподписанного тела invite-токена (третье поле); подпись здесь не проверяется.
         *  null для непохожего на токен значения. */
        fun tokenOwner(token: String): String? = try {
            // Only the part before the first dot is decoded, as URL-safe Base64; a token without a
            // dot is decoded whole.
            val body = Base64.getUrlDecoder().decode(token.substringBefore('.')).toString(Charsets.UTF_8)
            val f = body.split('|')
            // The body must have exactly four '|' fields with version "1"; for "1|a|Bob|b" the
            // owner is "bob".
            if (f.size != 4 || f[0] != "1") null
            else f[2].lowercase().takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            // Malformed Base64 throws IllegalArgumentException, which is turned into null rather
            // than propagated.
            null
        }

        /** Загрузить конфиг из [file]; каталог данных — ключ `data` (по умолчанию `data`). */
        fun load(file: File): Config {
            require(file.exists()) {
                "нет файла ${file.path}: скопируйте agent.properties.example и заполните"
            }
            // Read through a UTF-8 reader so non-Latin values such as Cyrillic load intact.
            val p = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
            // A relative data path resolves against the process working directory, not the file's
            // folder.
            val data = p.getProperty("data")?.trim()?.ifEmpty { null } ?: "data"
            return Config(p, File(data))
        }
    }
}
