package com.echo.agent

/**
 * Колбэки движка. Есть дефолты, чтобы потребителю нужные переопределить точечно.
 */
interface ChannelEvents {
    /**
     * Every callback defaults to a no-op, so any event a consumer does not override is silently
     * dropped.
     */
    fun onConnected() {}
    fun onMembers(nicks: List<String>, tags: List<String>, agents: Set<String>) {}
    fun onJoin(nick: String, tag: String) {}
    fun onLeave(nick: String, tag: String) {}
    fun onTalkStart(nick: String, tag: String, agent: Boolean) {}
    fun onWaiting() {}
    fun onHears(tags: List<String>) {}
    fun onAgentToken(token: String) {}
    fun onTalkStop() {}
    /** Чужой голос в виде PCM-сэмплов. */
    fun onVoice(pcm: ShortArray) {}
    fun onQueued() {}
    fun onGranted() {}
    fun onRevoked() {}
    fun onError(code: String) {}
}
