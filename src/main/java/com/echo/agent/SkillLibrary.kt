package com.echo.agent

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Skills — prompt-only role bundles, not programs.
 *
 * A skill is a text (`<id>.md`) that gets inserted into the system prompt, nothing more.
 * There is no executable part here at all: at worst the model answers poorly.
 *
 * Source — static files under [base]: index.json + <id>.md.
 * Cache — the last fetched index and texts are kept in cacheDir and still work offline.
 */
class SkillLibrary(
    private val cacheDir: File,
    private val localDir: File = File("skills"),
    private val base: String = BASE,
    private val gateway: String = Updates.version,   // compared with min_gateway
) {

    data class Info(
        val id: String,
        val version: Int,
        val minGateway: String,
        val title: Map<String, String>,
        val description: Map<String, String>,
        val local: Boolean = false,   // true — loaded from localDir via reload(), not from site/cache
    ) {
        fun title(lang: String): String = title[lang] ?: title["en"] ?: id
        fun description(lang: String): String = description[lang] ?: description["en"] ?: ""
    }

    private class Entry(val info: Info, val text: String)

    /** id → (metadata, text). Built-in + cached/synced + local skills (from localDir/ *.md). */
    @Volatile private var entries: Map<String, Entry> = emptyMap()

    init { reload() }

    /** All loaded skills. */
    val all: List<Info> get() = entries.values.map { it.info }
    fun info(id: String): Info? = entries[id]?.info
    fun text(id: String): String? = entries[id]?.text

    /** Is the skill suitable for this Gateway version? An unknown Gateway build accepts everything. */
    fun fits(minGateway: String): Boolean {
        val have = Updates.build(gateway) ?: return true
        // An unparsable min_gateway counts as build 0, so it always fits a known Gateway.
        return have >= (Updates.build(minGateway) ?: 0)
    }

    /**
     * Refresh the catalog from the site. Offline/error — keep the previous one and return false.
     * Only new/updated entries are downloaded.
     */
    fun refresh(): Boolean {
        // Returns before touching the cache, so the last saved index stays in use.
        val indexText = try { get("index.json") } catch (e: Exception) {
            log("Навыки: сайт недоступен (${e.message}), беру сохранённые"); return false
        }
        val cached = File(cacheDir, "index.json").takeIf { it.exists() }
            ?.readText()?.let { parse(it) }?.associateBy { it.id } ?: emptyMap()

        val remote = parse(indexText).filter { fits(it.minGateway) }
        var changed = false
        val failed = HashSet<String>()
        cacheDir.mkdirs()
        for (s in remote) {
            val file = File(cacheDir, "${s.id}.md")
            // Re-download only when the file is missing or the index version differs; an unchanged
            // version with the file present keeps the cached text.
            if (file.exists() && cached[s.id]?.version == s.version) continue   // same as it was
            try {
                file.writeText(get("${s.id}.md")); changed = true
            } catch (e: Exception) { failed += s.id; log("Навыки: не скачался ${s.id} (${e.message})") }
        }
        // Compares id sets, so an added or removed skill reports a change even when nothing was
        // downloaded.
        if (remote.map { it.id }.toSet() != cached.keys) changed = true   // added/removed a skill
        // The written index lists only ids with a file on disk, so reload() never meets an index
        // entry without text. A failed download keeps the entry of the text still on disk, so the
        // next refresh tries the new version again.
        val savable = remote.mapNotNull { if (it.id in failed) cached[it.id] else it }
            .filter { File(cacheDir, "${it.id}.md").exists() }  // don't index what we failed to download
        File(cacheDir, "index.json").writeText(
            JSONObject().put("skills", JSONArray(savable.map { it.toJson() })).toString(2))
        reload()
        return changed
    }

    /** Re-read from the bundled resources + cache; overlay local skills (localDir). */
    fun reload() {
        // Re-putting an existing key keeps its first position, so an overridden skill stays where
        // the bundled one was listed.
        val map = LinkedHashMap<String, Entry>()
        // 1. Bundled skills from classpath resources
        val bundledIndex = javaClass.getResource("/skills/index.json")?.readText()
        for (info in parse(bundledIndex).filter { fits(it.minGateway) }) {
            val text = javaClass.getResource("/skills/${info.id}.md")?.readText() ?: continue
            map[info.id] = Entry(info, text)
        }
        // 2. Cache — overrides bundled ones with the same id
        val cachedIndex = File(cacheDir, "index.json").takeIf { it.exists() }?.readText()
        // Not filtered by fits() here, because refresh() writes only fitting entries into this
        // index.
        for (info in parse(cachedIndex)) {
            val text = File(cacheDir, "${info.id}.md").takeIf { it.exists() }?.readText() ?: continue
            map[info.id] = Entry(info, text)
        }
        // 3. Local skills from localDir/*.md (override built-in and cached ones with the same id).
        //    The id is the file name; files whose name is not a valid id are ignored.
        localDir.listFiles { f -> f.isFile && f.name.endsWith(".md") }?.sortedBy { it.name }?.forEach { f ->
            val id = f.name.removeSuffix(".md").lowercase()
            // The name is lowercased first, so "Notes.md" becomes "notes"; names with spaces or
            // other characters are skipped.
            if (!ID.matches(id)) return@forEach
            val text = f.readText()
            val title = text.lineSequence().firstOrNull { it.startsWith("# ") }
                ?.removePrefix("# ")?.trim() ?: id
            // The title comes from the first "# " heading, or the id if there is none; local
            // skills have version 0.
            map[id] = Entry(Info(id, 0, "1.0.0", mapOf("en" to title), emptyMap(), local = true), text)
        }
        // A single volatile write swaps in the whole map, so readers see either the old set or the
        // new one, never a half-built one.
        entries = map
    }

    private fun get(name: String): String {
        client.newCall(Request.Builder().url("$base$name")
            .header("User-Agent", "echo-agent/${Updates.version}").build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("HTTP ${r.code}")
            return r.body!!.string()
        }
    }

    companion object {
        const val BASE = "https://skills.example/ai/skills/"
        const val DEFAULT = "secretary"   // default skill id
        val ID = Regex("^[a-z0-9][a-z0-9-]{0,39}$")
        private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

        fun parse(json: String?): List<Info> {
            if (json.isNullOrBlank()) return emptyList()
            // Malformed JSON or a missing "skills" array yields an empty list.
            val arr = try { JSONObject(json).optJSONArray("skills") } catch (e: Exception) { null }
                ?: return emptyList()
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // The pattern allows only lowercase letters, digits and hyphens, so "<id>.md" can
                // never contain "/" or "..", and the file stays inside its directory.
                if (!ID.matches(id)) return@mapNotNull null   // also protects against ../ in a file name
                Info(id, o.optInt("version", 1), o.optString("min_gateway", "1.0.0"),
                    strings(o.optJSONObject("title")), strings(o.optJSONObject("description")))
            }
        }

        private fun strings(o: JSONObject?): Map<String, String> =
            o?.keySet()?.associateWith { o.optString(it) } ?: emptyMap()

        private fun Info.toJson() = JSONObject()
            .put("id", id).put("version", version).put("min_gateway", minGateway)
            .put("title", JSONObject(title)).put("description", JSONObject(description))
    }
}
