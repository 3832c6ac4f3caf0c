package com.echo.agent

/** Расход токенов одного диалога: копит токены входа и выхода модели и раз в 10 минут
 *  пишет их в лог. */
class Usage(private val name: String) {

    private var prompt = 0L
    private var response = 0L
    private val started = System.currentTimeMillis()
    private var reported = started


    /** Учесть usage из очередного события модели. */
    @Synchronized
    fun add(promptTokens: Int, responseTokens: Int) {
        prompt += promptTokens
        response += responseTokens
        // The report fires only from add, after more than 600,000 ms, so an idle dialogue logs
        // nothing.
        if (System.currentTimeMillis() - reported > 10 * 60_000) report()
    }

    /** Вывести накопленное. */
    @Synchronized
    fun report() {
        reported = System.currentTimeMillis()
        // Totals are never reset. For example, 90,000 ms since creation prints 1.5.
        val min = (System.currentTimeMillis() - started) / 60_000.0
        log("$name: за %.1f мин — токенов на вход %d, на выход %d".format(min, prompt, response))
    }
}
