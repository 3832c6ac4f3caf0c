/*
 * Runs a first-run console wizard that asks for an agent invite link, a model provider with its
 * key, a participant name and (for Gemini) a voice, then writes the answers as key=value lines to
 * the given file. Every question goes through ask, which throws IllegalStateException when stdin
 * closes. run catches that and returns false before anything is written. askInvite and
 * askGeminiKey loop until an answer passes their checks. The language flag and the lazily created
 * stdin reader are shared by all questions.
 */
package com.echo.agent

import com.echo.client.channel.ChannelInvite
import java.io.BufferedReader
import java.io.Console
import java.io.File
import java.io.InputStreamReader
import java.time.ZoneId
import java.util.Locale

/**
 * Первый запуск: мастер задаёт несколько вопросов и сам пишет файл настроек.
 *
 * [run] возвращает false, если ввод закрыт и мастер не дошёл до конца.
 */
object Setup {
    /**
     * Computed once from the JVM default locale; it picks every prompt text through t and also the
     * language value written to the file.
     */
    private val ru = Locale.getDefault().language == "ru"

    /** Консоль — чтобы не светить введённые ключи на экране. Если её нет, читаем обычный stdin. */
    private val console: Console? = System.console()
    /**
     * One reader is kept for all questions because BufferedReader reads ahead, so a fresh reader
     * per question could swallow lines already buffered; it uses the console charset when a
     * console exists, otherwise UTF-8.
     */
    private val input by lazy {
        BufferedReader(InputStreamReader(System.`in`, console?.charset() ?: Charsets.UTF_8))
    }

    private fun t(
        ru: String,
        en: String,
    ) = if (this.ru) ru else en

    private fun ask(
        prompt: String,
        secret: Boolean = false,
    ): String {
        print("${plain(prompt)}\n> ")
        System.out.flush()
        // Hidden input is used only when both secret is set and a console exists; otherwise the
        // answer is read visibly. A null from either source (end of input) becomes error(), whose
        // IllegalStateException ends the wizard in run.
        val s = (if (secret && console != null) console.readPassword()?.let { String(it) } else input.readLine()) ?: error(t("ввод закрыт", "input closed"))
        return s.trim()
    }

    /** @return true, если настроено (нужно перечитать конфигурацию) */
    fun run(file: File): Boolean {
        try {
            say(
                t(
                    "Echo — ИИ-участник для вашего канала. Ответьте на несколько вопросов — это минута.",
                    "Echo — an AI participant for your channel. A few questions, about a minute.",
                ),
            )
            println()
            val invite = askInvite()
            // Only an exact "2" after trimming selects Yandex; Enter, "1" or any other text
            // selects Gemini.
            val yandex = ask(t("2. Нейросеть: 1 — Google Gemini (Enter), 2 — Yandex AI Studio", "2. Model: 1 — Google Gemini (Enter), 2 — Yandex AI Studio")) == "2"
            val nick: String
            // Lines are only collected here and written after every question is answered, so an
            // aborted run leaves the file untouched.
            val props =
                buildList {
                    add("# " + t("Шлюз ИИ-участника Echo: записано при первом запуске. Здесь ключи — никому не показывайте.", "Echo AI participant gateway: written on first run. Contains keys — do not share."))
                    add("# " + t("Все настройки — agent.properties.example; удалите этот файл, чтобы ответить на вопросы заново.", "All settings — agent.properties.example; delete this file to answer the questions again."))
                    add("invite=$invite")
                    if (yandex) {
                        add("provider=yandex")
                        add("yandex.key=" + ask(t("3. API-ключ Yandex AI Studio (сервисный аккаунт с ролью ai.models.user): aistudio.yandex.ru", "3. Yandex AI Studio API key (service account with role ai.models.user): aistudio.yandex.ru"), secret = true))
                        add("yandex.folder=" + ask(t("   ID каталога (folder id):", "   Folder ID:")))
                    } else {
                        add("provider=gemini")
                        add("gemini.key=" + askGeminiKey())
                        add("gemini.model=${Config.GEMINI_MODEL}")
                        add("gemini.search=true")
                    }
                    // Example: "Big Bob!" becomes "Big_Bob" (space to underscore, '!' dropped).
                    // The result is cut to 32 characters, and an answer that filters down to
                    // nothing becomes Helper.
                    nick =
                        ask(t("4. Имя ИИ-участника в канале (Enter — Helper):", "4. AI participant's name in the channel (Enter — Helper):"))
                            .replace(' ', '_')
                            .filter { it.isLetterOrDigit() || it in "_-.," }
                            .take(32)
                            .ifEmpty { "Helper" }
                    add("nick=$nick")
                    // The voice question and the gender line exist only for Gemini; Yandex
                    // configurations get neither.
                    if (!yandex) {
                        val male = ask(t("5. Голос: 1 — женский (Enter), 2 — мужской", "5. Voice: 1 — female (Enter), 2 — male")) == "2"
                        add("gemini.voice=" + (if (male) "Algieba" else "Kore"))
                        add("gender=" + (if (male) "male" else "female"))
                    }
                    // Language is not asked; it follows the locale flag, so a Russian locale
                    // writes a Russian value and any other writes English.
                    add("language=" + t("русский", "English"))
                    add("timezone=" + ZoneId.systemDefault().id)
                }
            // Overwrites the whole file and ends it with a newline after the last line.
            file.writeText(props.joinToString("\n", postfix = "\n"))
            println()
            say(
                t(
                    "Готово: настройки в ${file.absolutePath}. ИИ-участник входит в канал — скажите: «$nick, привет».",
                    "Done: settings in ${file.absolutePath}. The AI participant is joining — say \"$nick, hello\".",
                ),
            )
            println()
            return true
        } catch (e: IllegalStateException) {
            return false
        }
    }

    /** Спрашивает ссылку, пока не получит ссылку ИИ-участника на канал, где можно говорить. */
    private fun askInvite(): String {
        var prompt =
            t(
                "1. Ссылка для ИИ-участника. В Echo: канал → меню → «Пригласить ИИ-участника» → Скопировать. Вставьте её сюда:",
                "1. AI participant link. In Echo: channel → menu → \"Invite AI participant\" → Copy. Paste it here:",
            )
        while (true) {
            val s = ask(prompt)
            // Each answer is tried as an agent invite first; only when that fails is it checked as
            // a regular channel invite, to choose a more specific retry prompt.
            val a = ChannelInvite.decodeAgent(s)
            when {
                a == null && ChannelInvite.decode(s) != null ->
                    prompt =
                        t(
                            "Это обычное приглашение в канал, а нужна ссылка из «Пригласить ИИ-участника»:",
                            "This is a regular channel invite; use the link from \"Invite AI participant\":",
                        )
                a == null ->
                    prompt =
                        t(
                            "Это не ссылка Echo (https://echoptt.com/agent#…). Ещё раз:",
                            "Not an Echo link (https://echoptt.com/agent#…). Try again:",
                        )
                // a is non-null here, so this branch rejects agent links whose options mark them
                // listen-only.
                a.second.listenOnly ->
                    prompt =
                        t(
                            "Это ссылка слушателя: ИИ-участнику нужен канал, где можно говорить. Другая ссылка:",
                            "This is a listener link: the AI participant needs a channel where it may talk. Another link:",
                        )
                else -> return s
            }
        }
    }

    /** Ключ тут же проверяется — опечатку видно сразу. */
    private fun askGeminiKey(): String {
        var prompt =
            t(
                "3. Ключ Gemini API — бесплатно: https://aistudio.google.com/apikey → Create API key. Вставьте (не отображается):",
                "3. Gemini API key — free: https://aistudio.google.com/apikey → Create API key. Paste it (hidden):",
            )
        while (true) {
            val key = ask(prompt, secret = true)
            // The result has three states: only false repeats the question, while null accepts the
            // key unchecked.
            when (checkGemini(key)) {
                true -> {
                    say(t("   Ключ подходит.", "   Key works."))
                    return key
                }
                null -> {
                    say(t("   Проверить ключ не удалось (нет связи с Google) — записываю как есть.", "   Could not check the key (no connection to Google) — saving it as is."))
                    return key
                }
                false -> prompt = t("   Google не принял ключ. Скопируйте его ещё раз:", "   Google rejected the key. Copy it again:")
            }
        }
    }

    /** true — ключ рабочий, false — Google его отверг, null — не смогли проверить. */
    private fun checkGemini(key: String): Boolean? {
        // An empty answer counts as rejected without a network call, so pressing Enter simply asks
        // again.
        if (key.isEmpty()) return false
        return try {
            // A new client is built for each check, with a 15-second limit on the whole call.
            val http =
                okhttp3.OkHttpClient
                    .Builder()
                    .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()
            val req =
                okhttp3.Request
                    .Builder()
                    .url("https://generativelanguage.googleapis.com/v1beta/models?pageSize=1")
                    .header("x-goog-api-key", key)
                    .build()
            // use closes the response; only its status code is read.
            when (http.newCall(req).execute().use { it.code }) {
                200 -> true
                // Only 400, 401 and 403 count as rejection; any other status, such as 429 or 500,
                // gives null and the key is saved as is.
                400, 401, 403 -> false
                else -> null
            }
        } catch (_: Exception) {
            // Network failures and timeouts give null, so the key is still accepted when Google
            // cannot be reached.
            null
        }
    }
}
