/*
 * Holds one daily goal and converts it to and from a JSONObject, so that a list of goals can be
 * stored as one JSON array string. defaults() supplies three starting goals with all counters at
 * zero.
 */
package com.syveza.app.data

import org.json.JSONObject

/** A daily goal with its completion day and streak counters. */
data class Goal(
    val id: String,
    val title: String,
    val note: String,
    val doneDay: Int,
    val streak: Int,
    val best: Int,
) {
    fun toJson() = JSONObject().apply {
        put("id", id); put("title", title); put("note", note)
        put("doneDay", doneDay); put("streak", streak); put("best", best)
    }

    companion object {
        /**
         * Missing keys fall back to empty strings and zero counters, so a partly written object
         * still loads.
         */
        fun from(o: JSONObject) = Goal(
            id = o.optString("id"), title = o.optString("title"), note = o.optString("note"),
            doneDay = o.optInt("doneDay", 0), streak = o.optInt("streak", 0), best = o.optInt("best", 0)
        )
        fun defaults() = listOf(
            Goal("read", "Read 10 pages", "Before the phone wins", 0, 0, 0),
            Goal("move", "Move your body", "Gym, walk, stretch — anything", 0, 0, 0),
            Goal("still", "Sit still 5 minutes", "Meditate, breathe, or just look out a window", 0, 0, 0),
        )
    }
}
