/*
 * Wraps one private SharedPreferences file. Each setting is a property whose getter reads with a
 * default and whose setter writes through apply. Alarms, goals, the outbox and the month map are
 * each stored as a JSON string under a single key and parsed again on every read, so callers get
 * fresh copies rather than live views. saveAlarms copies the first alarm back into the
 * single-alarm properties, and alarms() builds an alarm from those same properties when no list
 * has been saved. The outbox collects receipt and snooze entries until clearOutbox empties it.
 */
package com.syveza.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Local persistence in SharedPreferences: setup and UI state, cached
 * server data and the sync outbox.
 */
class Store(ctx: Context) {
    /**
     * Every property and JSON list below reads and writes this one preferences file.
     */
    private val sp = ctx.getSharedPreferences("syveza", Context.MODE_PRIVATE)

    /**
     * Setting null removes the key instead of storing it, so the getter falls back to its null
     * default.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply()
    var name: String get() = sp.getString("name", "Rider") ?: "Rider"; set(v) = sp.edit().putString("name", v).apply()
    var why: String get() = sp.getString("why", "Gym before work — no excuses.") ?: ""; set(v) = sp.edit().putString("why", v).apply()

    /**
     * Minutes after midnight; the default 6 * 60 + 30 = 390 is 06:30.
     */
    var alarmMinutes: Int get() = sp.getInt("alarm_min", 6 * 60 + 30); set(v) = sp.edit().putInt("alarm_min", v).apply()
    var alarmOn: Boolean get() = sp.getBoolean("alarm_on", true); set(v) = sp.edit().putBoolean("alarm_on", v).apply()
    /**
     * The getter drops blank pieces, so an empty stored string gives an empty list rather than one
     * empty entry.
     */
    var chain: List<String>
        get() = (sp.getString("chain", "speak,math,qr,steps") ?: "").split(",").filter { it.isNotBlank() }
        set(v) = sp.edit().putString("chain", v.joinToString(",")).apply()
    var difficulty: String get() = sp.getString("diff", "normal") ?: "normal"; set(v) = sp.edit().putString("diff", v).apply()
    var stake: Int get() = sp.getInt("stake", 3); set(v) = sp.edit().putInt("stake", v).apply()
    var dest: String get() = sp.getString("dest", "charity") ?: "charity"; set(v) = sp.edit().putString("dest", v).apply()
    var tellSquad: Boolean get() = sp.getBoolean("tell", true); set(v) = sp.edit().putBoolean("tell", v).apply()
    var killsStreak: Boolean get() = sp.getBoolean("kills", true); set(v) = sp.edit().putBoolean("kills", v).apply()

    // ---- Alarm picker fields ------------------------------------------
    /** Repeat days stored as a comma-separated list of numbers. */
    var repeatDays: Set<Int>
        get() = (sp.getString("days", "1,2,3,4,5") ?: "")
            .split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        set(v) = sp.edit().putString("days", v.sorted().joinToString(",")).apply()
    var sound: String get() = sp.getString("sound", "Sunrise FM") ?: "Sunrise FM"; set(v) = sp.edit().putString("sound", v).apply()
    var volumeRamp: Boolean get() = sp.getBoolean("ramp", true); set(v) = sp.edit().putBoolean("ramp", v).apply()
    var wakeCheck: Boolean get() = sp.getBoolean("wakecheck", true); set(v) = sp.edit().putBoolean("wakecheck", v).apply()
    var themeIndex: Int get() = sp.getInt("theme", 0); set(v) = sp.edit().putInt("theme", v).apply()
    var winddown: Boolean get() = sp.getBoolean("winddown", false); set(v) = sp.edit().putBoolean("winddown", v).apply()
    var escalate: Boolean get() = sp.getBoolean("escalate", false); set(v) = sp.edit().putBoolean("escalate", v).apply()
    var rainCheck: Boolean get() = sp.getBoolean("raincheck", false); set(v) = sp.edit().putBoolean("raincheck", v).apply()
    var skip: Boolean get() = sp.getBoolean("skip", false); set(v) = sp.edit().putBoolean("skip", v).apply()
    var cashOn: Boolean get() = sp.getBoolean("cash_on", false); set(v) = sp.edit().putBoolean("cash_on", v).apply()
    var betAmt: Int get() = sp.getInt("bet", 0); set(v) = sp.edit().putInt("bet", v).apply()

        /**
         * These counters are filled by seedDemoHistoryIfEmpty on first run wherever they are still
         * zero.
         */
        var streak: Int get() = sp.getInt("streak", 0); set(v) = sp.edit().putInt("streak", v).apply()
        var bestStreak: Int get() = sp.getInt("best", 0); set(v) = sp.edit().putInt("best", v).apply()
        var shields: Int get() = sp.getInt("shields", 0); set(v) = sp.edit().putInt("shields", v).apply()
        var chainsCleared: Int get() = sp.getInt("cleared_total", 0); set(v) = sp.edit().putInt("cleared_total", v).apply()
        var walletCents: Int get() = sp.getInt("wallet", 0); set(v) = sp.edit().putInt("wallet", v).apply()
    var expectedId: Int get() = sp.getInt("expected_id", 0); set(v) = sp.edit().putInt("expected_id", v).apply()
    var squadCode: String get() = sp.getString("squad_code", "") ?: ""; set(v) = sp.edit().putString("squad_code", v).apply()

    // ---- Alarms: JSON array stored in one pref key ----------------------
    fun alarms(): List<AlarmSpec> {
        // With no saved list, one alarm is built from the single-alarm properties with id 0 and
        // the label Weekdays.
        val s = sp.getString("alarms", null) ?: return listOf(
            AlarmSpec(0, alarmMinutes, alarmOn, repeatDays, chain, stake, "Weekdays")
        )
        val a = JSONArray(s)
        // Each call builds new objects, so edits to the returned list are kept only once they are
        // passed to saveAlarms.
        return (0 until a.length()).map { AlarmSpec.from(a.getJSONObject(it)) }
    }
    fun saveAlarms(list: List<AlarmSpec>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        sp.edit().putString("alarms", a.toString()).apply()
        // Copying the first alarm back keeps the single-alarm properties and the alarms() fallback
        // in step. An empty list leaves them unchanged.
        list.firstOrNull()?.let { alarmMinutes = it.minutes; alarmOn = it.on; repeatDays = it.days; chain = it.chain; stake = it.stake }
    }

    // ---- Daily goals ----------------------------------------------------
    fun goals(): List<Goal> {
        // Until saveGoals has run, the defaults are rebuilt on every call, so progress on them
        // lasts only once it is saved.
        val s = sp.getString("goals", null) ?: return Goal.defaults()
        val a = JSONArray(s); return (0 until a.length()).map { Goal.from(a.getJSONObject(it)) }
    }
    fun saveGoals(list: List<Goal>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        sp.edit().putString("goals", a.toString()).apply()
    }

    // ---- Cache ----------------------------------------------------------
    var cachedSquad: String? get() = sp.getString("cache_squad", null); set(v) = sp.edit().putString("cache_squad", v).apply()
    /**
     * As with cachedSquad, SharedPreferences treats putString with null as removing the key, so
     * the getter returns null again.
     */
    var cachedMonth: String? get() = sp.getString("cache_month", null); set(v) = sp.edit().putString("cache_month", v).apply()
    var cachedLedger: String? get() = sp.getString("cache_ledger", null); set(v) = sp.edit().putString("cache_ledger", v).apply()

    /**
     * An empty string means no day has been recorded yet.
     */
    var lastClearDay: String
        get() = sp.getString("last_clear_day", "") ?: ""
        set(v) = sp.edit().putString("last_clear_day", v).apply()

    // ---- Outbox ---------------------------------------------------------
    fun queueReceipt(durMs: Long, tasks: List<String>, expected: Int) {
        // The outbox is one JSON array string. Each queue call parses it, appends one entry and
        // rewrites the whole array.
        val ob = JSONArray(sp.getString("outbox", "[]"))
        // Receipt entries have no kind field, while snooze entries set kind to snooze, so readers
        // of outbox() can tell them apart by that key.
        ob.put(JSONObject().apply {
            put("dur_ms", durMs)
            put("tasks", JSONArray(tasks))
            put("expected_id", expected)
            put("at", System.currentTimeMillis())
        })
        sp.edit().putString("outbox", ob.toString()).apply()
    }

    fun queueSnooze(expected: Int) {
        val ob = JSONArray(sp.getString("outbox", "[]"))
        ob.put(JSONObject().apply { put("kind", "snooze"); put("expected_id", expected); put("at", System.currentTimeMillis()) })
        sp.edit().putString("outbox", ob.toString()).apply()
    }
    /**
     * This returns parsed copies. Entries are removed only by clearOutbox, which drops all of them
     * at once.
     */
    fun outbox(): List<JSONObject> { val a = JSONArray(sp.getString("outbox", "[]")); return (0 until a.length()).map { a.getJSONObject(it) } }
    fun clearOutbox() { sp.edit().putString("outbox", "[]").apply() }
    fun outboxSize(): Int = JSONArray(sp.getString("outbox", "[]")).length()

    // ---- Month heatmap fill (dayOfMonth to status) ----------------------
    fun markDay(day: Int, status: String) {
        // Keys are day-of-month numbers stored as strings, so marking the same day again
        // overwrites its status.
        val m = JSONObject(sp.getString("month", "{}") ?: "{}")
        m.put(day.toString(), status)
        sp.edit().putString("month", m.toString()).apply()
    }
    fun month(): Map<Int, String> {
        val m = JSONObject(sp.getString("month", "{}") ?: "{}")
        return m.keys().asSequence().associate { it.toInt() to m.getString(it) }
    }

    /** On first run, seeds demo stats (where still zero) and a demo history
     *  in the current month: a run of clears, a shield and a miss. */
    fun seedDemoHistoryIfEmpty() {
        // The seeded flag is checked and set before any stat changes, so the demo data is written
        // only once unless the flag is cleared, even if some stats were already nonzero.
        if (sp.contains("seeded")) return
        sp.edit().putBoolean("seeded", true).apply()
        if (streak == 0) streak = 7
        if (bestStreak == 0) bestStreak = 18
        if (shields == 0) shields = 2
        if (chainsCleared == 0) chainsCleared = 132
        if (walletCents == 0) walletCents = 1200
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // For today = 20 this marks days 13 through 19 as clear and leaves today unmarked. For
        // today = 3 it marks only days 1 and 2.
        for (d in maxOf(1, today - 7) until today) markDay(d, "clear")
        // For today = 20, day 12 becomes miss and day 13 becomes shield, which overwrites the
        // clear on 13. The guards keep both days at 1 or later.
        if (today > 8) markDay(today - 8, "miss")
        if (today > 7) markDay(today - 7, "shield")
    }
}
