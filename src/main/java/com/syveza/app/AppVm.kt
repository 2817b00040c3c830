/*
 * Holds the app's observable state in one AndroidViewModel, handling navigation, alarm
 * configuration, the morning task chain, streaks, wallet, goals and squad actions. Each setter
 * writes the Compose state and the Store together, so the UI and persisted values stay in step.
 * The ring path runs synchronously: the ring is stopped, the chain runs, then finishChain records
 * progress, queues a receipt and re-arms the alarm. Server calls run in viewModelScope inside
 * runCatching; failures only change the toast or the online flag. sync sends queued outbox entries
 * first, then pulls the profile, and server values overwrite local progression.
 */
package com.syveza.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syveza.app.alarm.AlarmScheduler
import com.syveza.app.alarm.RingService
import com.syveza.app.data.AlarmSpec
import com.syveza.app.data.Api
import com.syveza.app.data.ApiException
import com.syveza.app.data.Goal
import com.syveza.app.data.Store
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whole app state lives here — one source of truth that every surface reads.
 * Network calls are best-effort side effects that never gate the wake.
 */
class AppVm(app: Application) : AndroidViewModel(app) {
    val store = Store(app)
    val api = Api(store)

    // ── navigation ──
    private val stack = mutableStateListOf<Screen>(Screen.Splash)
    /**
     * Always equals the top of the stack. Only go, back and resetTo change it, so the back history
     * and the visible screen cannot drift apart.
     */
    var screen by mutableStateOf<Screen>(Screen.Splash); private set
    /**
     * A one-shot message. The UI is expected to call clearToast after showing it, because a repeat
     * of the same text would not count as a state change.
     */
    var toast by mutableStateOf<String?>(null); private set
    /**
     * Pushes only when the target differs from the top. Calling go(Home) twice leaves a single
     * Home entry, and one back then leaves it.
     */
    fun go(s: Screen) { if (stack.lastOrNull() != s) stack.add(s); screen = s }
    /**
     * The root entry is never popped. With one entry left, screen is reassigned to that same
     * entry.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.size - 1); screen = stack.last() }
    /**
     * Drops all history so back cannot return to the screens left behind, such as Runner or Revive
     * after a snooze.
     */
    fun resetTo(s: Screen) { stack.clear(); stack.add(s); screen = s }
    fun toast(msg: String) { toast = msg }
    fun clearToast() { toast = null }

    // ── persisted config (mirrors Store, observable) ──
    var name by mutableStateOf(store.name)
    var why by mutableStateOf(store.why)
    var alarmMinutes by mutableStateOf(store.alarmMinutes)
    var alarmOn by mutableStateOf(store.alarmOn)
    var chain by mutableStateOf(store.chain)
    var difficulty by mutableStateOf(store.difficulty)
    var stake by mutableStateOf(store.stake)
    var dest by mutableStateOf(store.dest)
    var tellSquad by mutableStateOf(store.tellSquad)
    var killsStreak by mutableStateOf(store.killsStreak)
    var repeatDays by mutableStateOf(store.repeatDays)
    var sound by mutableStateOf(store.sound)
    var volumeRamp by mutableStateOf(store.volumeRamp)
    var wakeCheck by mutableStateOf(store.wakeCheck)
    var themeIndex by mutableStateOf(store.themeIndex)
    var winddown by mutableStateOf(store.winddown)
    var escalate by mutableStateOf(store.escalate)
    var rainCheck by mutableStateOf(store.rainCheck)
    var skip by mutableStateOf(store.skip)
    var cashOn by mutableStateOf(store.cashOn)
    var betAmt by mutableStateOf(store.betAmt)
    /**
     * Not backed by the Store, so it starts false on every launch.
     */
    var showCashWarn by mutableStateOf(false)

    // ── progression ──
    var streak by mutableStateOf(store.streak)
    var bestStreak by mutableStateOf(store.bestStreak)
    var shields by mutableStateOf(store.shields)
    var chainsCleared by mutableStateOf(store.chainsCleared)
    var walletCents by mutableStateOf(store.walletCents)
    /**
     * The calendar view of the current month. It is reloaded from the Store after every markDay
     * call so that marks appear at once.
     */
    var month by mutableStateOf(store.month())
    var alarms by mutableStateOf(store.alarms())
    var goals by mutableStateOf(store.goals())
    /**
     * Id of the alarm being edited. Scheduler calls use this id plus 100 as the request slot, so
     * it must match the alarm that armDaily, disarm and the re-arm target.
     */
    var editingAlarm by mutableStateOf(0)
    /**
     * Zero means no server wake check is pending. passWakeCheck refuses to run while it is zero.
     */
    var pendingCheckId by mutableStateOf(0)
    var checkDueAt by mutableStateOf<String?>(null)
    var squadInviteLink by mutableStateOf<String?>(null)

    // ── live server state ──
    var online by mutableStateOf(false)
    /**
     * Count of outbox entries that have not been sent. It is refreshed after each queueReceipt,
     * queueSnooze and sync.
     */
    var pendingSync by mutableStateOf(store.outboxSize())
    /**
     * Rebuilt from the cached string, so the squad screen has data before the network answers. A
     * cached value that is not valid JSON becomes null and does not throw.
     */
    var squadJson by mutableStateOf(store.cachedSquad?.let { runCatching { JSONObject(it) }.getOrNull() })
    var ledgerJson by mutableStateOf(store.cachedLedger?.let { runCatching { JSONArray(it) }.getOrNull() })

    // ── runner state ──
    var lastDurMs by mutableStateOf(0L)
    var lastAt by mutableStateOf("")
    var lastTasks by mutableStateOf<List<String>>(emptyList())
    var prevStreak by mutableStateOf(0)
    var runTasks by mutableStateOf<List<String>>(emptyList())
    var runIndex by mutableStateOf(0)
    var practice by mutableStateOf(false)
    /**
     * Wall-clock start of the current run. finishChain subtracts it to get the duration sent in
     * the receipt.
     */
    private var runStart = 0L

    /**
     * Seeds history before the first read so the calendar is never empty. It then loads state and
     * starts a sync that ends immediately when no token is stored.
     */
    init {
        store.seedDemoHistoryIfEmpty()
        refreshFromStore()
        sync()
    }

    /**
     * The modifier flags, cashOn and betAmt are not re-read here, so they keep the values taken at
     * construction.
     */
    private fun refreshFromStore() {
        name = store.name; why = store.why; alarmMinutes = store.alarmMinutes
        alarmOn = store.alarmOn; chain = store.chain; difficulty = store.difficulty
        stake = store.stake; dest = store.dest; tellSquad = store.tellSquad
        killsStreak = store.killsStreak; wakeCheck = store.wakeCheck
        repeatDays = store.repeatDays; sound = store.sound; volumeRamp = store.volumeRamp
        themeIndex = store.themeIndex
        streak = store.streak; bestStreak = store.bestStreak; shields = store.shields
        chainsCleared = store.chainsCleared; walletCents = store.walletCents
        month = store.month(); pendingSync = store.outboxSize(); alarms = store.alarms()
        goals = store.goals()
    }

    // ── setters (persist immediately) ──
    fun updateName(v: String) { name = v; store.name = v }
    fun updateWhy(v: String) { why = v; store.why = v }
    fun updateTheme(i: Int) { themeIndex = i; store.themeIndex = i }
    fun updateDifficulty(d: String) { difficulty = d; store.difficulty = d }
    fun updateStake(v: Int) { stake = v; store.stake = v }
    fun updateDest(v: String) { dest = v; store.dest = v }
    fun updateTell(v: Boolean) { tellSquad = v; store.tellSquad = v }
    fun updateKills(v: Boolean) { killsStreak = v; store.killsStreak = v }
    fun updateWakeCheck(v: Boolean) { wakeCheck = v; store.wakeCheck = v }
    fun updateSound(v: String) { sound = v; store.sound = v }
    fun updateRamp(v: Boolean) { volumeRamp = v; store.volumeRamp = v }
    fun updateModifiers(w: Boolean, e: Boolean, r: Boolean, s: Boolean) {
        winddown = w; escalate = e; rainCheck = r; skip = s
        store.winddown = w; store.escalate = e; store.rainCheck = r; store.skip = s
    }
    /**
     * JvmName is required because the var cashOn already generates a JVM setter named
     * setCashOn(boolean). Without the rename the two signatures would clash. The same applies to
     * the next two lines.
     */
    @JvmName("changeCashOn") fun setCashOn(v: Boolean) { cashOn = v; store.cashOn = v }
    @JvmName("changeBetAmt") fun setBetAmt(v: Int) { betAmt = v; store.betAmt = v }
    @JvmName("changeShowCashWarn") fun setShowCashWarn(v: Boolean) { showCashWarn = v }
    fun toggleDay(d: Int) {
        // Set.remove returns false when the day was absent, so one call toggles the day. For
        // example, {0,6} with d=6 becomes {0}, and with d=2 becomes {0,2,6}.
        val s = repeatDays.toMutableSet(); if (!s.remove(d)) s.add(d)
        repeatDays = s; store.repeatDays = s
    }
    fun bumpTime(delta: Int) {
        // The result is clamped to 240..720 minutes, which is 4:00 AM to 12:00 PM. For example,
        // 700 + 30 = 730 is clamped to 720.
        alarmMinutes = (alarmMinutes + delta).coerceIn(240, 720)
        store.alarmMinutes = alarmMinutes
    }
    /**
     * Routed through bumpTime so absolute times get the same clamp. Asking for 800 stores 720.
     */
    fun updateTime(minutes: Int) = bumpTime(minutes - alarmMinutes)
    /**
     * Truncates to four tasks. Every chain edit passes through here, so the stored chain never
     * exceeds four entries.
     */
    fun updateChain(list: List<String>) { chain = list.take(4); store.chain = chain }

    fun addTask(id: String) {
        // Rejects duplicates first and then a full chain. Each rejection shows a toast and leaves
        // the chain unchanged.
        if (id in chain) { toast("${taskOf(id).label} is already in your chain"); return }
        if (chain.size >= 4) { toast("Chain is full — remove a task first"); return }
        updateChain(chain + id)
    }
    fun removeTask(i: Int) { updateChain(chain.toMutableList().apply { removeAt(i) }) }
    fun moveTask(i: Int, delta: Int) {
        // A move past either end is ignored. For example, i=0 with delta=-1 gives j=-1 and
        // returns.
        val j = i + delta; if (j < 0 || j >= chain.size) return
        val l = chain.toMutableList(); val t = l[i]; l[i] = l[j]; l[j] = t; updateChain(l)
    }

    /**
     * Copies the chosen alarm's fields into the shared editing state, which the config screen and
     * commitAlarmEdits both read. An unknown id still navigates, but the editor keeps its current
     * values.
     */
    fun editAlarm(id: Int) {
        editingAlarm = id
        val a = alarms.firstOrNull { it.id == id }
        if (a != null) {
            alarmMinutes = a.minutes; store.alarmMinutes = a.minutes
            repeatDays = a.days; store.repeatDays = a.days
            chain = a.chain; store.chain = a.chain
            stake = a.stake; store.stake = a.stake
            alarmOn = a.on
        }
        go(Screen.AlarmCfg)
    }
    fun newAlarm() {
        // The new id is one above the largest existing id, or 1 when the list is empty. Ids are
        // therefore not reused while a higher id exists.
        val id = (alarms.maxOfOrNull { it.id } ?: 0) + 1
        // Defaults to 420 minutes (7:00 AM), a one-task math chain and the current stake.
        val a = AlarmSpec(id, 7 * 60, true, setOf(0, 6), listOf("math"), stake, "New alarm")
        alarms = alarms + a; store.saveAlarms(alarms); editAlarm(id)
    }
    fun deleteAlarm(id: Int) {
        // The last remaining alarm cannot be deleted.
        if (alarms.size <= 1) { toast("Keep at least one alarm — that is the whole app"); return }
        // Cancels the scheduler slot at id plus 100, the same offset that scheduleDaily used.
        AlarmScheduler.cancel(getApplication(), id + 100)
        alarms = alarms.filter { it.id != id }; store.saveAlarms(alarms)
        toast("Alarm deleted")
    }
    fun toggleAlarm(id: Int, on: Boolean) {
        alarms = alarms.map { if (it.id == id) it.copy(on = on) else it }; store.saveAlarms(alarms)
        // first() is safe here only while id is in the list. An unknown id throws
        // NoSuchElementException after the map has left the list unchanged.
        val a = alarms.first { it.id == id }
        if (on) AlarmScheduler.scheduleDaily(getApplication(), a.minutes, a.days, id + 100)
        else AlarmScheduler.cancel(getApplication(), id + 100)
        if (id == 0) { alarmOn = on; store.alarmOn = on }
        toast(if (on) "Armed for ${fmtTime(a.minutes)}" else "Alarm off — your squad can see this")
    }
    /**
     * Writes the shared editing fields back into the alarm whose id is editingAlarm and forces it
     * on. If no alarm has that id, the list is saved unchanged.
     */
    fun commitAlarmEdits() {
        alarms = alarms.map { if (it.id == editingAlarm)
            it.copy(minutes = alarmMinutes, days = repeatDays, chain = chain, stake = stake, on = true) else it }
        store.saveAlarms(alarms)
    }

    /**
     * The pending id is cleared only after the server accepts. On failure it stays set so the
     * check can be retried.
     */
    fun passWakeCheck() {
        val id = pendingCheckId
        if (id == 0) { toast("No check is pending"); return }
        viewModelScope.launch {
            runCatching { api.passWakeCheck(id) }
                .onSuccess { pendingCheckId = 0; checkDueAt = null; toast("Still up. Check cleared.") }
                .onFailure { toast("Couldn't reach the server — it will settle when you reconnect") }
        }
    }

    // ── squad actions (server-backed; toast on failure) ──
    fun createSquad(name: String) = viewModelScope.launch {
        runCatching { api.createSquad(name) }
            .onSuccess { toast("Squad created — code ${it.optString("code")}"); loadSquad() }
            .onFailure { toast(if (it is ApiException && it.status == 409) "You already own a squad" else "Couldn't create the squad") }
    }
    fun joinSquad(code: String) = viewModelScope.launch {
        // The code is trimmed and uppercased, so " ab12 " is sent as "AB12".
        runCatching { api.joinSquad(code.trim().uppercase()) }
            .onSuccess { toast("You're in. Say good morning."); loadSquad(); sync() }
            .onFailure { toast(when ((it as? ApiException)?.status) {
                // Status 404 means no such squad and 409 means it is full. Non-API errors have a
                // null status and fall to "Couldn't join".
                404 -> "No squad with that code"; 409 -> "That squad is full"; else -> "Couldn't join"
            }) }
    }
    fun leaveSquad() = viewModelScope.launch {
        runCatching { api.leaveSquad() }
            .onSuccess { squadJson = null; store.cachedSquad = null; toast("You left the squad") }
            .onFailure { toast("Couldn't leave right now") }
    }
    fun fetchInvite() = viewModelScope.launch {
        runCatching { api.squadInvite() }
            .onSuccess { squadInviteLink = it.optString("link"); toast("Invite link copied: ${it.optString("code")}") }
            .onFailure { toast("Couldn't fetch an invite link") }
    }
    fun reportPost(feedId: Int, reason: String = "inappropriate") = viewModelScope.launch {
        runCatching { api.reportFeed(feedId, reason) }
            .onSuccess { toast("Reported. A squad owner will review it.") }
            .onFailure { toast("Couldn't send the report") }
    }
    fun blockMember(userId: Int, name: String) = viewModelScope.launch {
        runCatching { api.blockUser(userId) }
            .onSuccess { toast("$name blocked — you won't see their posts"); loadSquad() }
            .onFailure { toast("Couldn't block $name") }
    }

    // ── daily goals (local, no stakes) ──
    fun toggleGoal(id: String) {
        // A goal counts as done today when doneDay equals the current day of the month. Only the
        // day number is compared, never the month.
        val today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)
        // Tapping a goal already done today undoes it and floors its streak at 0. Otherwise the
        // goal is marked done, its streak goes up by one and best keeps the higher value. For
        // example, streak 3 and best 3 become 4 and 4; a second tap the same day gives 3, with
        // best still 4.
        goals = goals.map { g ->
            if (g.id != id) g
            else if (g.doneDay == today) g.copy(doneDay = 0, streak = (g.streak - 1).coerceAtLeast(0))
            else g.copy(doneDay = today, streak = g.streak + 1, best = maxOf(g.best, g.streak + 1))
        }
        store.saveGoals(goals)
    }
    fun addGoal(title: String, note: String) {
        if (title.isBlank()) return
        // The id comes from the current time in milliseconds, and the counters start at zero.
        goals = goals + Goal("g" + System.currentTimeMillis(), title.trim(), note.trim(), 0, 0, 0)
        store.saveGoals(goals); toast("Added — no alarm, no money. Just you keeping a promise.")
    }
    fun removeGoal(id: String) { goals = goals.filter { it.id != id }; store.saveGoals(goals) }
    /**
     * Uses the same day-of-month comparison as toggleGoal.
     */
    fun goalsDoneToday(): Int {
        val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH)
        return goals.count { it.doneDay == day }
    }

    // ── alarm lifecycle (NO coroutines on the ring path) ──
    fun armDaily() {
        val ctx = getApplication<Application>()
        // Nothing is committed or scheduled without exact-alarm permission, so the stored alarm
        // list stays untouched.
        if (!AlarmScheduler.canScheduleExact(ctx)) {
            toast("Allow exact alarms so SyveZa can wake you"); return
        }
        // Committing before scheduling makes the saved alarm list match what is armed.
        commitAlarmEdits()
        // scheduleDaily returns the next fire time in milliseconds. It is formatted as a short
        // weekday name for the toast.
        val nextMs = AlarmScheduler.scheduleDaily(ctx, alarmMinutes, repeatDays, editingAlarm + 100)
        alarmOn = true; store.alarmOn = true
        val sdf = java.text.SimpleDateFormat("EEE", java.util.Locale.getDefault())
        toast("Armed for ${sdf.format(java.util.Date(nextMs))} ${fmtTime(alarmMinutes)} — rings even if the app is closed")
        viewModelScope.launch {   // best-effort server sync; never gates the wake
            // The alarm is already scheduled locally, so a failure here changes nothing on the
            // phone.
            runCatching { api.putAlarm(alarmMinutes, chain, stake, dest, tellSquad, killsStreak, wakeCheck) }
        }
    }
    fun disarm() {
        AlarmScheduler.cancel(getApplication(), editingAlarm + 100)
        alarmOn = false; store.alarmOn = false
        toast("Alarm off — your squad can see this")
    }
    fun testRing(seconds: Int = 10) {
        val ctx = getApplication<Application>()
        if (!AlarmScheduler.canScheduleExact(ctx)) { toast("Allow exact alarms first"); return }
        // Test ring fires in `seconds`; no server needed for it.
        AlarmScheduler.scheduleAt(ctx, 7, System.currentTimeMillis() + seconds * 1000L)
        toast("Test ring armed — lock your phone, it fires in ${seconds}s")
        // Best-effort: also arm server-side and remember the expected id.
        viewModelScope.launch { runCatching { api.arm()?.let { store.expectedId = it.optInt("expected_id") } } }
    }

    fun stopRing(): Boolean = RingService.stop(getApplication())

    // ── ring → run → receipt ──
    fun startChain(isPractice: Boolean) {
        // The ring is stopped before the runner opens. An empty chain falls back to a single math
        // task, so a run always has at least one step.
        stopRing()
        runTasks = if (chain.isEmpty()) listOf("math") else chain
        runIndex = 0; practice = isPractice; runStart = System.currentTimeMillis()
        go(Screen.Runner)
    }
    fun taskDone() {
        // Advances until the last index, then finishes. With three tasks, indices 0 and 1 advance
        // and the call at index 2 finishes the chain.
        if (runIndex < runTasks.size - 1) { runIndex++ } else finishChain()
    }
    /** Records the cleared chain, queues the receipt, syncs and maybe arms the wake check. */
    private fun finishChain() {
        // The run duration is measured from runStart. Practice runs record it for display but
        // change no progression.
        val dur = System.currentTimeMillis() - runStart
        lastDurMs = dur; lastTasks = runTasks; lastAt = nowHM()
        if (!practice) {
            val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH).toString()
            // lastClearDay holds the day-of-month string. The streak rises at most once per day
            // number, while chainsCleared rises on every real clear.
            if (store.lastClearDay != day) {
                streak++; store.streak = streak
                if (streak > bestStreak) { bestStreak = streak; store.bestStreak = bestStreak }
                store.lastClearDay = day
            }
            chainsCleared++; store.chainsCleared = chainsCleared
            store.markDay(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH), "clear")
            month = store.month()
            // The receipt is queued before sync runs, so an offline clear is kept and sent on a
            // later sync.
            store.queueReceipt(dur, runTasks, store.expectedId)
            pendingSync = store.outboxSize()
            sync()
            // Schedules the editing alarm again for its next repeat day.
            if (alarmOn) AlarmScheduler.scheduleDaily(getApplication(), alarmMinutes, repeatDays, editingAlarm + 100) // re-arm
            if (wakeCheck) {   // check fires in 3 to 8 minutes
                // currentTimeMillis modulo 6 gives 0 to 5, so the delay is 3 to 8 minutes. For
                // example, a time ending ...4 gives 3 + 4 = 7.
                val delay = 3 + (System.currentTimeMillis() % 6).toInt()
                AlarmScheduler.scheduleAt(getApplication(), 55, System.currentTimeMillis() + delay * 60_000L)
                viewModelScope.launch {
                    runCatching { api.armWakeCheck(delay) }.onSuccess {
                        // Only a server answer sets pendingCheckId. The local alarm in slot 55
                        // fires whether or not this succeeds.
                        pendingCheckId = it.optInt("check_id"); checkDueAt = it.optString("due_at")
                    }
                }
            }
        }
        go(Screen.Cleared)
    }

    // ── snooze and revive ──
    fun buySnooze() {
        // prevStreak is saved before a possible reset, so a shield revive can restore it.
        stopRing(); prevStreak = streak
        if (killsStreak) { streak = 0; store.streak = 0 }
        store.markDay(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH), "snooze")
        month = store.month()
        // The stake is in whole units and the wallet is in cents. For example, stake 5 costs 500
        // cents, and a 300-cent wallet is floored at 0, not made negative.
        val cost = stake * 100
        walletCents = (walletCents - cost).coerceAtLeast(0); store.walletCents = walletCents
        store.queueSnooze(store.expectedId); pendingSync = store.outboxSize()
        // Re-rings the editing alarm's slot after nine minutes.
        AlarmScheduler.scheduleAt(getApplication(), editingAlarm + 100, System.currentTimeMillis() + 9 * 60_000L)
        sync()
        go(Screen.Revive)
    }
    fun reviveWithShield() {
        // The shield check runs before anything changes. With no shields, the streak stays as
        // buySnooze left it.
        if (shields <= 0) { toast("No shields left — earn one at 14 days"); return }
        // Restores the streak saved by buySnooze. The server call is fire-and-forget.
        shields--; store.shields = shields; streak = prevStreak; store.streak = streak
        viewModelScope.launch { runCatching { api.revive("shield") } }
        toast("Shield spent — your $streak-day streak lives")
        resetTo(Screen.Home)
    }
    fun reviveByAction() {
        viewModelScope.launch { runCatching { api.revive("action") } }
        toast("Deal. Clear a double chain tomorrow and the streak returns.")
        resetTo(Screen.Home)
    }
    fun startFresh() { toast("Day one. See you at ${fmtTime(alarmMinutes)}."); resetTo(Screen.Home) }

    // ── account + sync (best-effort) ──
    fun register(n: String, email: String, pass: String) = viewModelScope.launch {
        updateName(n)
        val e = email.ifBlank { "rider${System.currentTimeMillis() % 99999}@demo.syveza" }
        val p = pass.ifBlank { java.util.UUID.randomUUID().toString() }
        // The name is saved locally before the call, so it survives a failed registration.
        runCatching { api.register(n, e, p) }
            .onSuccess { online = true; toast("Account created — synced"); sync() }
            .onFailure { toast("Saved on this phone — will sync when the server is reachable") }
    }
    fun login(email: String, pass: String) = viewModelScope.launch {
        runCatching { api.login(email, pass) }
            .onSuccess { j -> online = true; j?.optJSONObject("user")?.optString("name")
                ?.takeIf { it.isNotBlank() }?.let { updateName(it) }
                toast("Welcome back"); sync(); resetTo(Screen.Home) }
            .onFailure { e -> toast(if ((e as? ApiException)?.status == 401) "Wrong email or password"
                else "Server unreachable — using this phone's data")
                // Only a 401 keeps the user on the login screen. Any other failure still continues
                // to Home with local data.
                if ((e as? ApiException)?.status != 401) resetTo(Screen.Home) }
    }
    /** Unlink the session only — local alarms stay armed. */
    fun signOut() {
        // Clears only the token. Scheduled alarms and local progress are left as they are.
        store.token = null; online = false
        toast("Signed out. Your alarms stay armed.")
        resetTo(Screen.Splash)
    }

    /** Flushes the outbox, then pulls the profile; server values win for progression. No-op without a token. */
    fun sync() = viewModelScope.launch {
        // Without a token this marks offline and does not touch the outbox.
        if (store.token == null) { online = false; return@launch }
        runCatching {
            val list = store.outbox()
            // Entries are sent in order. If any call throws, runCatching ends the loop before
            // clearOutbox, so the whole list stays queued, including entries already sent.
            list.forEach { o ->
                if (o.optString("kind") == "snooze") api.snooze(o.optInt("expected_id"))
                else api.receipt(o.optInt("expected_id"), o.optLong("dur_ms"),
                    (o.optJSONArray("tasks") ?: JSONArray()).let { a -> List(a.length()) { i -> a.getString(i) } })
            }
            if (list.isNotEmpty()) store.clearOutbox()
        }
        // Recounted after every flush attempt, whether it succeeded or failed.
        pendingSync = store.outboxSize()
        runCatching { api.me() }
            .onSuccess { me ->
                online = true
                // Current streak and shields are overwritten by the server. Best is never lowered:
                // a local best of 12 and a server best of 9 keep 12.
                me?.optJSONObject("streak")?.let { st ->
                    if (st.has("current")) { streak = st.optInt("current"); store.streak = streak }
                    if (st.has("best")) { bestStreak = maxOf(bestStreak, st.optInt("best")); store.bestStreak = bestStreak }
                    if (st.has("shields")) { shields = st.optInt("shields"); store.shields = shields }
                    st.optJSONArray("month")?.let { arr ->
                        store.cachedMonth = arr.toString()
                        for (i in 0 until arr.length()) {
                            val o = arr.optJSONObject(i) ?: continue
                            val d = o.optInt("day"); val s = o.optString("status")
                            // Maps the server's status spellings onto the three local marks. Any
                            // other status leaves that day unmarked.
                            val mapped = when (s) { "clear", "cleared" -> "clear"
                                "miss", "missed" -> "miss"; "shield", "shield_save" -> "shield"
                                else -> null }
                            if (mapped != null) store.markDay(d, mapped)
                        }
                        month = store.month()
                    }
                }
                // The wallet is overwritten only when the server sends balance_cents.
                me?.optJSONObject("wallet")?.let { if (it.has("balance_cents")) {
                    walletCents = it.optInt("balance_cents"); store.walletCents = walletCents } }
                // A blank squad code does not replace the one stored.
                me?.optString("squad_code")?.let { if (it.isNotBlank()) store.squadCode = it }
                me?.optJSONObject("wake_check")?.let {
                    // A wake_check with pending false clears the local check. A pending check
                    // keeps the local id and only updates the due time; a blank due time becomes
                    // null.
                    if (!it.optBoolean("pending")) { pendingCheckId = 0; checkDueAt = null }
                    else checkDueAt = it.optString("due_at").takeIf(String::isNotBlank)
                }
            }
            .onFailure { online = false }
    }

    fun loadSquad() = viewModelScope.launch {
        // The response is cached as a string, which the squadJson initialiser reads on the next
        // launch.
        runCatching { api.squad() }
            .onSuccess { squadJson = it; store.cachedSquad = it.toString(); online = true }
            .onFailure { online = false }
    }
    fun loadWallet() = viewModelScope.launch {
        runCatching { api.wallet() }
            .onSuccess { j ->
                walletCents = j.optInt("balance_cents", walletCents); store.walletCents = walletCents
                j.optJSONArray("ledger")?.let { ledgerJson = it; store.cachedLedger = it.toString() }
                online = true
            }
            .onFailure { online = false }
    }
    fun topUp(cents: Int) = viewModelScope.launch {
        runCatching { api.topup(cents) }
            .onSuccess { walletCents = it.optInt("balance_cents", walletCents + cents); store.walletCents = walletCents
                toast("$${cents / 100} added — receipt emailed") }
            .onFailure { walletCents += cents; store.walletCents = walletCents
                toast("Added locally — syncs when online") }
    }
    fun nudge(member: String) = viewModelScope.launch {
        runCatching { api.nudge(member) }
            .onSuccess { toast("Nudge sent — $member's phone just got louder") }
            .onFailure { toast(if ((it as? ApiException)?.status == 429) "Easy — one nudge a minute" else "Offline — nudge not sent") }
    }
    fun roast(member: String) = viewModelScope.launch {
        runCatching { api.roast(member) }
            .onSuccess { toast("\"${it?.optString("text", "Roast sent")}\"") ; loadSquad() }
            .onFailure { toast("Offline — roast not sent") }
    }
    fun react(feedId: Int, emoji: String) = viewModelScope.launch {
        // Failures are ignored. The feed reloads only after a reaction succeeds.
        runCatching { api.react(feedId, emoji) }.onSuccess { loadSquad() }
    }

    companion object {
        /**
         * Converts minutes after midnight to 12-hour text. 0 gives "12:00 AM", 420 gives "7:00 AM"
         * and 765 gives "12:45 PM".
         */
        fun fmtTime(minutes: Int): String {
            val h = minutes / 60; val m = minutes % 60
            val ap = if (h >= 12) "PM" else "AM"; val h12 = h % 12
            return "%d:%02d %s".format(if (h12 == 0) 12 else h12, m, ap)
        }
        /**
         * Same 12-hour conversion as fmtTime but without AM/PM. 13:05 shows as "1:05".
         */
        fun nowHM(): String {
            val c = java.util.Calendar.getInstance()
            val h = c.get(java.util.Calendar.HOUR_OF_DAY); val m = c.get(java.util.Calendar.MINUTE)
            val h12 = h % 12; return "%d:%02d".format(if (h12 == 0) 12 else h12, m)
        }
        /**
         * Whole seconds shown as minutes and seconds. 125000 ms gives "2:05", and a run over an
         * hour shows minutes above 59, such as "75:00".
         */
        fun fmtDur(ms: Long): String {
            val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60)
        }
    }
}
