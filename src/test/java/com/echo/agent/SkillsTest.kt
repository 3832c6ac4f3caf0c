/*
 * Checks that SkillLibrary merges skills from its bundled catalogue, a remote index served by
 * MockWebServer, an on-disk cache and a local folder. It also checks how a failed download and an
 * unreachable server are handled. The site map is changed between refresh() calls to script what
 * the server answers, and the request count shows what was fetched.
 */
package com.echo.agent

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SkillsTest {
    @Test
    fun `skills come from the bundled catalogue, the refresh, its cache and the local folder`() {
        val dir = Files.createTempDirectory("skills").toFile()
        val local = File(dir, "local").apply { mkdirs() }
        // The id is expected to come from the file name in lower case, and the title from the "# "
        // heading, as the assertions below show.
        File(local, "Quiz.md").writeText("# Викторина\nЗадавай вопросы.")
        // A name with a space is expected to be left out of the list.
        File(local, "bad name.md").writeText("# Нет")
        val site = mutableMapOf(
            "/index.json" to """{"skills":[{"id":"chess","version":2,"title":{"ru":"Шахматы"}},
                {"id":"future","version":1,"min_gateway":"1.0.99"},{"id":"../x","version":1}]}""",
            "/chess.md" to "Играй в шахматы",
        )
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    site[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        val base = server.url("/").toString()
        val lib = SkillLibrary(File(dir, "cache"), local, base, "1.0.5")
        // secretary is not served or written here, so it must come from the bundled catalogue.
        assertEquals(listOf("secretary", "quiz"), lib.all.map { it.id })
        assertTrue(lib.refresh())
        assertEquals(listOf("secretary", "chess", "quiz"), lib.all.map { it.id })
        assertEquals("Шахматы", lib.info("chess")!!.title("ru"))
        assertEquals("Викторина", lib.info("quiz")!!.title("ru"))
        assertFalse(lib.refresh())
        // Three requests in total: index plus chess.md on the first refresh, then only the index
        // on the second, because the version did not change.
        assertEquals(3, server.requestCount)
        // Новая версия не скачалась: старый текст остаётся старой версии, и следующий раз её докачивает.
        site["/index.json"] = site["/index.json"]!!.replace("\"version\":2", "\"version\":3")
        site.remove("/chess.md")
        // The index now says version 3 but chess.md returns 404, so refresh reports false. The
        // next refresh must fetch the text again rather than treat version 3 as present.
        assertFalse(lib.refresh())
        site["/chess.md"] = "Играй в быстрые шахматы"
        assertTrue(lib.refresh())
        assertEquals("Играй в быстрые шахматы", lib.text("chess"))
        server.shutdown()
        // A new instance over the same cache, with the server shut down, cannot refresh but still
        // serves the cached text.
        val offline = SkillLibrary(File(dir, "cache"), local, base, "1.0.5")
        assertFalse(offline.refresh())
        assertEquals("Играй в быстрые шахматы", offline.text("chess"))
        dir.deleteRecursively()
    }
}
