package com.echo.agent

import java.io.File

/**
 * Текст навыка: из файла skill/SKILL.md, а если его нет — из ресурса /SKILL.md.
 * YAML-frontmatter в начале отрезается.
 */
object Skill {
    fun load(file: File = File("skill/SKILL.md")): String {
        val text =
            if (file.exists()) {
                file.readText()
            } else {
                // Neither a file nor a resource means there is no skill, so loading fails.
                Skill::class.java.getResource("/SKILL.md")?.readBytes()?.toString(Charsets.UTF_8)
                    ?: error("нет навыка skill/SKILL.md")
            }
        // Cuts everything up to the closing marker. If there is no closing marker, the whole text
        // is kept.
        return if (text.startsWith("---")) text.substringAfter("\n---").trimStart() else text
    }
}
