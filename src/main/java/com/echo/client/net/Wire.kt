/*
 * Converts channel control frames. fromJson reads the type field, maps each known type to an In
 * variant and any other type to Unknown, and returns null for text that is not JSON or has no
 * type. toJson writes each Out variant with its snake_case type and fields. Missing incoming
 * fields become empty strings, false or empty lists, because every read uses opt accessors.
 */
package com.echo.client.net

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Служебные сообщения канала: текстовые JSON-кадры с полем `type`, поля в snake_case. */
object Wire {
    sealed interface In {
        data object Heartbeat : In
        /** agents: метка → провайдер ИИ-участника. */
        data class Members(val nicks: List<String>, val tags: List<String>, val agents: Map<String, String>) : In
        data class Join(val nick: String, val tag: String) : In
        data class Leave(val nick: String, val tag: String) : In
        data class TxStart(val nick: String, val tag: String, val agent: Boolean) : In
        data object TxStop : In
        data object TxWaiting : In
        data object TxQueued : In
        data object TxGranted : In
        data object TxRevoked : In
        data class AgentHears(val tags: List<String>) : In
        data class AgentToken(val token: String) : In
        data class BcChallenge(val challenge: String) : In
        data class Error(val code: String) : In
        /** Незнакомый тип. */
        data object Unknown : In
    }

    sealed interface Out {
        data object Heartbeat : Out
        data object TxStart : Out
        data object TxStop : Out
        data object TxCancel : Out
        data class BcAuth(val signature: String, val publicKey: String) : Out
    }

    /** null, если это не JSON с полем type. */
    fun fromJson(text: String): In? {
        val o = try { JSONObject(text) } catch (e: JSONException) { return null }
        // An empty or missing type returns null from fromJson through the non-local return.
        return when (o.optString("type").ifEmpty { return null }) {
            "heartbeat" -> In.Heartbeat
            "members" -> In.Members(strings(o.optJSONArray("nicks")), strings(o.optJSONArray("tags")),
                o.optJSONObject("agents")?.let { a -> a.keySet().associateWith { a.optString(it) } } ?: emptyMap())
            "join" -> In.Join(o.optString("nick"), o.optString("tag"))
            "leave" -> In.Leave(o.optString("nick"), o.optString("tag"))
            "tx_start" -> In.TxStart(o.optString("nick"), o.optString("tag"), o.optBoolean("agent"))
            "tx_stop" -> In.TxStop
            "tx_waiting" -> In.TxWaiting
            "tx_queued" -> In.TxQueued
            "tx_granted" -> In.TxGranted
            "tx_revoked" -> In.TxRevoked
            "agent_hears" -> In.AgentHears(strings(o.optJSONArray("tags")))
            "agent_token" -> In.AgentToken(o.optString("token"))
            "bc_challenge" -> In.BcChallenge(o.optString("challenge"))
            "error" -> In.Error(o.optString("code"))
            else -> In.Unknown
        }
    }

    /**
     * The when covers the sealed Out interface exhaustively, so a new Out variant fails to compile
     * until it gets a branch here.
     */
    fun toJson(m: Out): String = when (m) {
        Out.Heartbeat -> JSONObject().put("type", "heartbeat")
        Out.TxStart -> JSONObject().put("type", "tx_start")
        Out.TxStop -> JSONObject().put("type", "tx_stop")
        Out.TxCancel -> JSONObject().put("type", "tx_cancel")
        is Out.BcAuth -> JSONObject().put("type", "bc_auth").put("signature", m.signature).put("public_key", m.publicKey)
    }.toString()

    /**
     * A null array gives an empty range, so the a!! inside the lambda is never reached. Elements
     * are read through optString.
     */
    private fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
}
