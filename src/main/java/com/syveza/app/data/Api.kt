/*
 * Wraps the backend's REST endpoints as suspend functions that each go through call. call builds
 * an OkHttp request from baseUrl plus a path, adds a bearer token from the shared Store when one
 * is set, runs it on the IO dispatcher and parses the reply as JSON. register and login save the
 * returned token, so later requests carry it; the other methods only shape a request body and
 * return the parsed response.
 */
package com.syveza.app.data

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/* ----------------------------------------------------------------------------
 * API client for the REST backend.
 *
 * - Bearer token stored/read via [Store].
 * - All requests run on coroutines + OkHttp.
 * --------------------------------------------------------------------------*/

class Api(private val store: Store) {
    /**
     * One client serves every call; a connect longer than 6 seconds or a read longer than 10 makes
     * execute throw an IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Each path is appended by plain concatenation and already starts with a slash, so a trailing
     * slash here would produce a double slash.
     */
    var baseUrl: String = DEFAULT_BASE

    /**
     * Any method other than POST or PUT is sent as GET and the body is ignored, while a null body
     * on POST or PUT goes out as an empty JSON object.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl + path)
            // The token is read on each call, so one saved by login applies to later requests;
            // with no token the header is left off.
            store.token?.let { req.header("Authorization", "Bearer $it") }
            when (method) {
                "POST" -> req.post((body ?: JSONObject()).toString().toRequestBody(json))
                "PUT" -> req.put((body ?: JSONObject()).toString().toRequestBody(json))
                else -> req.get()
            }
            // execute blocks the thread, which is why the whole call sits inside
            // withContext(Dispatchers.IO); use closes the response even when the lines below
            // throw.
            http.newCall(req.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // Non-2xx responses throw [ApiException] carrying the HTTP status
                // and up to 200 characters of the response body.
                if (!resp.isSuccessful) throw ApiException(resp.code, text.take(200))
                // A blank success body becomes an empty object, while a body that is not JSON
                // makes the constructor throw JSONException.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            }
        }

    // ---- auth -----------------------------------------------------------
    suspend fun health(): Boolean = try {
        call("GET", "/api/healthz").optBoolean("ok")
    } catch (_: Exception) {
        // Every Exception, including ApiException, timeouts and bad JSON, is reported as an
        // unhealthy backend instead of propagating.
        false
    }

    suspend fun register(name: String, email: String, password: String): JSONObject {
        val j = call(
            "POST", "/api/register",
            JSONObject().put("name", name).put("email", email).put("password", password)
        )
        // A missing or blank token clears the stored one to null; if call throws, this line never
        // runs and any earlier token is kept.
        store.token = j.optString("token").ifBlank { null }
        return j
    }

    suspend fun login(email: String, password: String): JSONObject {
        val j = call("POST", "/api/login", JSONObject().put("email", email).put("password", password))
        store.token = j.optString("token").ifBlank { null }
        return j
    }

    // ---- me / alarm / wake --------------------------------------------------
    suspend fun me(): JSONObject = call("GET", "/api/me")

    suspend fun putAlarm(
        minutes: Int, chain: List<String>, stake: Int, dest: String,
        tell: Boolean, kills: Boolean, check: Boolean
    ): JSONObject {
        val b = JSONObject()
        // The minutes argument travels under the key time, not under minutes as in
        // AlarmSpec.toJson.
        b.put("time", minutes)
        // Always sends the same fixed set of days.
        b.put("days", org.json.JSONArray(listOf(1, 2, 3, 4, 5, 0)))
        b.put("chain", org.json.JSONArray(chain))
        b.put("stake", stake)
        b.put("dest", dest)
        b.put("tell", tell)
        b.put("kills", kills)
        // sound and ramp are not parameters, so every alarm saved here gets these same two values.
        b.put("sound", "sunrise")
        b.put("ramp", true)
        b.put("check", check)
        return call("PUT", "/api/alarm", b)
    }

    suspend fun arm(): JSONObject = call("POST", "/api/wake/arm")

    suspend fun receipt(expectedId: Int, durMs: Long, tasks: List<String>): JSONObject {
        val b = JSONObject()
        // expected_id is left out when expectedId is 0 or negative, so receipt(0, 1200, tasks)
        // sends only dur_ms and tasks.
        if (expectedId > 0) b.put("expected_id", expectedId)
        b.put("dur_ms", durMs)
        b.put("tasks", org.json.JSONArray(tasks))
        return call("POST", "/api/wake/receipt", b)
    }

    /**
     * Unlike receipt, expected_id is sent even when it is 0 or negative.
     */
    suspend fun snooze(expectedId: Int): JSONObject =
        call("POST", "/api/wake/snooze", JSONObject().put("expected_id", expectedId))

    suspend fun armWakeCheck(minutes: Int? = null): JSONObject {
        val b = JSONObject()
        if (minutes != null) b.put("minutes", minutes)
        return call("POST", "/api/wake/check/arm", b)
    }

    suspend fun passWakeCheck(checkId: Int): JSONObject =
        call("POST", "/api/wake/check/pass", JSONObject().put("check_id", checkId))

    // ---- squad ----------------------------------------------------------
    suspend fun createSquad(name: String): JSONObject =
        call("POST", "/api/squad/create", JSONObject().put("name", name))

    suspend fun joinSquad(code: String): JSONObject =
        call("POST", "/api/squad/join", JSONObject().put("code", code))

    suspend fun leaveSquad(): JSONObject =
        call("POST", "/api/squad/leave")

    suspend fun squadInvite(): JSONObject =
        call("POST", "/api/squad/invite")

    // ---- moderation + block --------------------------------------------
    suspend fun reportFeed(feedId: Int, reason: String): JSONObject =
        call("POST", "/api/feed/$feedId/report", JSONObject().put("reason", reason))

    /**
     * The user id goes into the path and the POST body is an empty object.
     */
    suspend fun blockUser(userId: Int): JSONObject =
        call("POST", "/api/users/$userId/block")

    suspend fun unblockUser(userId: Int): JSONObject =
        call("POST", "/api/users/$userId/unblock")

    // ---- wallet + squad -------------------------------------------------
    suspend fun wallet(): JSONObject = call("GET", "/api/wallet")

    suspend fun topup(cents: Int): JSONObject =
        call("POST", "/api/wallet/topup", JSONObject().put("amount_cents", cents))

    suspend fun squad(): JSONObject = call("GET", "/api/squad")

    suspend fun nudge(member: String): JSONObject =
        call("POST", "/api/squad/nudge", JSONObject().put("member", member))

    suspend fun roast(member: String): JSONObject =
        call("POST", "/api/squad/roast", JSONObject().put("member", member))

    suspend fun react(feedId: Int, emoji: String): JSONObject =
        call("POST", "/api/feed/$feedId/react", JSONObject().put("emoji", emoji))

    suspend fun revive(method: String): JSONObject =
        call("POST", "/api/streak/revive", JSONObject().put("method", method))

    companion object {
        const val DEFAULT_BASE = "https://api.alarmhost.example"
    }
}
