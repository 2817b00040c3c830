/*
 * Holds one alarm's settings and converts them to and from a JSON object. Passing toJson output
 * back through from gives an equal value, because days goes out as an array and is rebuilt into a
 * set.
 */
package com.syveza.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single alarm entry, convertible to and from JSON.
 */
data class AlarmSpec(
    val id: Int,
    /** Minutes value; defaults to 390 when missing from JSON. */
    val minutes: Int,
    val on: Boolean,
    val days: Set<Int>,
    val chain: List<String>,
    val stake: Int,
    val label: String
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("minutes", minutes)
        put("on", on)
        put("days", JSONArray(days.toList()))
        put("chain", JSONArray(chain))
        put("stake", stake)
        put("label", label)
    }

    companion object {
        /**
         * Missing fields fall back to defaults: id 0, on true, stake 3 and label "Alarm". An
         * absent days or chain array gives an empty collection, and repeated day numbers collapse
         * into one entry in the set.
         */
        fun from(o: JSONObject): AlarmSpec = AlarmSpec(
            id = o.optInt("id"),
            minutes = o.optInt("minutes", 390),
            on = o.optBoolean("on", true),
            days = (0 until (o.optJSONArray("days") ?: JSONArray()).length())
                .map { o.optJSONArray("days")!!.getInt(it) }.toSet(),
            chain = (0 until (o.optJSONArray("chain") ?: JSONArray()).length())
                .map { o.optJSONArray("chain")!!.getString(it) },
            stake = o.optInt("stake", 3),
            label = o.optString("label", "Alarm")
        )
    }
}
