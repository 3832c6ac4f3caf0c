/*
 * Describes the tools offered to the model and executes the model's tool calls against a Memory.
 * `all` builds each Tool from a name, a description and a schema from `params`. `run` picks a
 * branch by tool name and reads arguments with the lenient opt getters. It returns a JSONObject
 * result, or throws IllegalArgumentException with a message written for the model to read and
 * retry. SET_ROLE and SET_SKILL have no branch in `run`, so they reach the else branch there.
 */
package com.echo.agent

import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

/** The tool set the agent is allowed to call. */
object Tools {
    /** The model calls this to stay quiet in this round. */
    const val SKIP = "skip"

    /** The model calls this to switch its own role in the channel. */
    const val SET_ROLE = "set_role"

    /** The model calls this to switch its own skill (the active activity). */
    const val SET_SKILL = "set_skill"

    /**
     * Builds an object schema whose properties are exactly the given fields. Every field is
     * required unless `required` is passed; because it follows a vararg, callers must name it, as
     * `remind` does to require only who and text.
     */
    private fun params(
        vararg fields: Pair<String, String>,
        required: List<String> = fields.map { it.first },
    ): JSONObject {
        val props = JSONObject()
        for ((name, desc) in fields) {
            // The JSON type is chosen by field name alone: "id" and "in_minutes" are integers and
            // every other field is a string.
            props.put(name, JSONObject()
                .put("type", if (name in setOf("id", "in_minutes")) "integer" else "string")
                .put("description", desc))
        }
        return JSONObject().put("type", "object").put("properties", props)
            .put("required", JSONArray(required))
    }

    /**
     * A tool built with params() gets an empty properties object and an empty required array.
     */
    val all: List<Tool> = listOf(
        Tool(
            "remember",
            "Записать заметку: о чём договорились, что поручили, что важно не забыть.",
            params("text" to "Текст заметки коротко, с именами и сроками")
        ),
        Tool(
            "notes",
            "Прочитать сохранённые заметки (последние 50), чтобы пересказать или найти нужное.",
            params()
        ),
        Tool(
            "forget",
            "Удалить заметку или напоминание по номеру.",
            params("id" to "Номер заметки или напоминания")
        ),
        Tool(
            "remind",
            "Поставить напоминание. Если человека в это время не будет в канале, " +
                "напоминание прозвучит, когда он войдёт. Укажи либо in_minutes " +
                "(«через 20 минут»), либо when (точное время).",
            params(
                "in_minutes" to "Через сколько минут от текущего момента",
                "when" to "Или точное местное время в формате YYYY-MM-DD HH:MM " +
                    "(дата — из подписи последней реплики)",
                "who" to "Кому: ник участника, или all — всем в канале",
                "text" to "Что сказать",
                required = listOf("who", "text"),
            )
        ),
        Tool(
            "reminders",
            "Список напоминаний, которые ещё не прозвучали.",
            params()
        ),
        Tool(
            SET_ROLE,
            "Сменить свою роль в канале. Вызывай на любую просьбу сменить роль: " +
                "хозяин ли просит, проверит шлюз. Новая роль заменяет прежнюю " +
                "целиком и запоминается.",
            params("role" to "Новая роль своими словами, полностью: кто ты в канале " +
                "и что делаешь. Пустая строка — вернуться к исходной роли",
                required = emptyList())
        ),
        Tool(
            SET_SKILL,
            "Сменить свой навык (главное занятие: секретарь, ведущий игры, игрок…) " +
                "на другой из списка. Вызывай на любую такую просьбу: хозяин ли " +
                "просит, проверит шлюз. Роль своими словами при этом сбрасывается.",
            params("skill" to "Номер навыка из списка в «Этот канал»; пустая строка — " +
                "навык из настроек",
                required = emptyList())
        ),
        Tool(
            SKIP,
            "Реплика не тебе (люди говорят между собой) и твоя роль не велит на неё " +
                "откликаться: промолчать. Вызови и ничего не говори.",
            params()
        ),
    )

    /**
     * Executes a tool. Returns the result for the model, or throws
     * [IllegalArgumentException] with text the model can act on.
     *
     * `remind`'s `who` names a participant by nick, or `all` for the
     * whole channel; [tagOf] turns that nick into the tag stored with the reminder.
     */
    fun run(
        name: String,
        args: JSONObject,
        memory: Memory,
        author: String,
        tagOf: (String) -> String,
    ): JSONObject = when (name) {
        "notes" -> JSONObject().put("notes", memory.notesJson())
        "reminders" -> JSONObject().put("reminders", memory.remindersJson())
        "remember" -> {
            // optString yields an empty string for a missing key, so a missing text and a blank
            // text both fail the check below.
            val text = args.optString("text").trim()
            if (text.isEmpty()) throw IllegalArgumentException("пустая заметка")
            JSONObject().put("ok", true).put("id", memory.addNote(author, text).id)
        }
        "forget" -> JSONObject().put("ok", memory.forget(args.optInt("id", -1)))
        "remind" -> {
            val now = memory.now()
            // The -1 default means a missing, zero or negative in_minutes falls through to parsing
            // `when`; for example, 20 at 10:00 gives a due time of 10:20.
            val minutes = args.optInt("in_minutes", -1)
            val due = if (minutes > 0) {
                now.plusMinutes(minutes.toLong())
            } else {
                try {
                    // A missing `when` becomes an empty string that fails to parse. The error then
                    // carries the current time so the model can compute a valid one.
                    LocalDateTime.parse(args.optString("when").trim(), Memory.TIME)
                } catch (e: DateTimeParseException) {
                    throw IllegalArgumentException(
                        "нужно in_minutes или when в формате YYYY-MM-DD HH:MM; " +
                            "сейчас ${now.format(Memory.TIME)}"
                    )
                }
            }
            // This allows a one-minute grace period. At 10:00:30, "10:00" is after 09:59:30 and is
            // accepted, while "09:59" is rejected. The time is checked before who and text, so a
            // bad time is reported first.
            if (!due.isAfter(now.minusMinutes(1))) throw IllegalArgumentException(
                "это время уже прошло: сейчас ${now.format(Memory.TIME)}"
            )
            // A blank or missing `who` addresses the whole channel.
            val who = args.optString("who").trim().ifEmpty { "all" }
            val text = args.optString("text").trim()
            if (text.isEmpty()) throw IllegalArgumentException("пустое напоминание")
            // For "all", in any letter case, the stored tag is an empty string and tagOf is not
            // called; any other nick is passed to tagOf.
            val r = memory.addReminder(
                due, who, if (who.equals("all", ignoreCase = true)) "" else tagOf(who), text
            )
            JSONObject().put("ok", true).put("id", r.id)
                .put("due", r.due.format(Memory.TIME))
        }
        SKIP -> JSONObject().put("ok", true) // nothing to run
        else -> throw IllegalArgumentException("нет инструмента $name")
    }
}
