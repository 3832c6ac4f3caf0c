/*
 * Stores notes and reminders in two lists backed by one JSON file, which is read once at
 * construction and fully rewritten after each change. Notes and reminders take ids from one shared
 * counter, so forget can remove either kind by id. A reminder first goes through due(): if its
 * person is present it is handed out and removed, otherwise it is kept and flagged overdue. Later,
 * overdueFor releases flagged reminders once the matching person or tag appears.
 */
package com.echo.agent

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Журнал памяти: заметки и напоминания, хранятся в файле. */
class Memory(private val file: File, private val zone: ZoneId) {

    class Note(val id: Int, val at: String, val by: String, val text: String)

    /** overdue — время вышло, но нужного человека не было в доме: ждёт. */
    class Reminder(val id: Int, val due: LocalDateTime, val who: String,
                   val tag: String, val text: String, var overdue: Boolean = false)

    val notes = ArrayList<Note>()
    val reminders = ArrayList<Reminder>()
    /**
     * Persisted as "next", so ids stay unique across restarts.
     */
    private var nextId = 1

    init {
        // load adds items one by one, so a failure partway keeps whatever was read before it; the
        // next save then overwrites the file with only those.
        if (file.exists()) try {
            load(JSONObject(file.readText()))
        } catch (e: Throwable) {
            log("память не прочитана: ${e.message}")
        }
    }

    /**
     * Seconds are dropped to match the minute-only TIME format, e.g. 14:05:37 becomes 14:05.
     */
    fun now(): LocalDateTime = LocalDateTime.now(zone).withSecond(0).withNano(0)

    @Synchronized
    fun addNote(by: String, text: String): Note {
        val n = Note(nextId++, now().format(TIME), by, text)
        notes.add(n)
        save()
        return n
    }

    @Synchronized
    fun forget(id: Int): Boolean {
        // Ids are shared, so at most one list can match; reminders are searched only if no note
        // had the id.
        val removed = notes.removeIf { it.id == id } || reminders.removeIf { it.id == id }
        if (removed) save()
        return removed
    }

    @Synchronized
    fun addReminder(due: LocalDateTime, who: String, tag: String, text: String): Reminder {
        val r = Reminder(nextId++, due, who, tag, text)
        reminders.add(r)
        save()
        return r
    }

    /**
     * Наступившие напоминания. present решает в момент срока:
     * true — сказать прямо сейчас, false — нужного человека нет дома,
     * держать и сказать, когда появится.
     */
    @Synchronized
    fun due(present: (Reminder) -> Boolean): List<Reminder> {
        val now = now()
        // !isAfter includes the exact minute. Already flagged reminders are skipped, so present is
        // asked only once per reminder.
        val ready = reminders.filter { !it.overdue && !it.due.isAfter(now) }
        // Returns before save, so the file is not rewritten when nothing changed.
        if (ready.isEmpty()) return emptyList()
        val say = ArrayList<Reminder>()
        for (r in ready) {
            if (present(r)) {
                reminders.remove(r)
                say.add(r)
            } else r.overdue = true
        }
        save()
        return say
    }

    /** Перестоявшие напоминания, если появился нужный человек. */
    @Synchronized
    fun overdueFor(nick: String, tag: String): List<Reminder> {
        // Tag matching only applies when tag is non-empty; the name always matches ignoring case,
        // e.g. nick "Anna" hits who "anna".
        val hit = reminders.filter {
            it.overdue && ((tag.isNotEmpty() && it.tag == tag)
                || it.who.equals(nick, ignoreCase = true))
        }
        if (hit.isNotEmpty()) {
            reminders.removeAll(hit.toSet())
            save()
        }
        return hit
    }

    @Synchronized
    fun notesJson(): JSONArray = JSONArray(notes.takeLast(50).map {
        JSONObject().put("id", it.id).put("at", it.at).put("by", it.by).put("text", it.text)
    })

    @Synchronized
    fun remindersJson(): JSONArray = JSONArray(reminders.map {
        JSONObject().put("id", it.id).put("due", it.due.format(TIME))
            .put("who", it.who).put("text", it.text)
            .put("waiting_for_person", it.overdue)
    })

    private fun load(o: JSONObject) {
        nextId = o.optInt("next", 1)
        o.optJSONArray("notes")?.let { a ->
            for (i in 0 until a.length()) {
                val n = a.getJSONObject(i)
                // id is required (getInt throws); the other fields default to empty strings.
                notes.add(Note(n.getInt("id"), n.optString("at"), n.optString("by"), n.optString("text")))
            }
        }
        o.optJSONArray("reminders")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.getJSONObject(i)
                // A due string not in TIME format throws, which the init catch logs.
                reminders.add(Reminder(r.getInt("id"),
                    LocalDateTime.parse(r.getString("due"), TIME),
                    r.optString("who"), r.optString("tag"),
                    r.optString("text"), r.optBoolean("overdue")))
            }
        }
    }

    private fun save() {
        val o = JSONObject()
            .put("next", nextId)
            .put("notes", JSONArray(notes.map {
                JSONObject().put("id", it.id).put("at", it.at).put("by", it.by).put("text", it.text)
            }))
            .put("reminders", JSONArray(reminders.map {
                JSONObject().put("id", it.id).put("due", it.due.format(TIME))
                    .put("who", it.who).put("tag", it.tag).put("text", it.text)
                    .put("overdue", it.overdue)
            }))
        file.parentFile?.mkdirs()
        // Writes to a temp file and renames it. If the rename fails, the old file is deleted and
        // the rename is retried.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(o.toString(1))
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    companion object {
        /**
         * Minute precision, shared by note times, reminder due times and storage.
         */
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }
}
