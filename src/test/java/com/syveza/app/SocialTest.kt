/*
 * Walks a squad and the wallet through the UI while a second user, created straight on the stub
 * server, acts as another phone. signIn registers on the server and hands the token to the app.
 * until and toastIs then wait for each network round trip to show up as screen text or a toast.
 */
package com.syveza.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class SocialTest : UiTest() {
    private fun signIn(name: String) { val t = Stub.newUser(name); onUi { vm.store.token = t; vm.updateName(name) } }
    private fun toastIs(text: String) = until(text) { toast() == text }

    @Test fun squadFromCreateToLeave() {
        signIn("Ann"); open(Screen.Squad)
        type("Squad name", "Dawn Patrol"); tap("Create squad")
        until("squad") { vm.squadJson?.has("code") == true }
        val code = vm.squadJson!!.getString("code"); assertTrue(shows(code))
        val ben = Stub.newUser("Ben")
        Stub.call("POST", "/api/squad/join", JSONObject().put("code", code), ben)
        // A 61000 ms receipt from Ben is what later shows as 61 s in the feed.
        Stub.call("POST", "/api/wake/receipt", JSONObject().put("dur_ms", 61000).put("tasks", org.json.JSONArray(listOf("math"))), ben)
        onUi { vm.loadSquad() }; until("members and feed") { shows("cleared 1 task(s) in 61 s") }
        assertTrue(shows("up · cleared · 1-day streak"))

        // Index 1 picks the second Nudge button, on Ben's row, and a second nudge within a minute
        // is refused.
        tap("Nudge", 1); toastIs("Nudge sent — Ben's phone just got louder")
        tap("Nudge", 1); toastIs("Easy — one nudge a minute")
        tap("Roast", 1); until("roast") { toast()?.startsWith("\"Ben has a 1-day streak") == true && shows("Even a clock") }
        tap("🔥 0", 1); until("reaction") { shows("🔥 1") }
        tap("Report", 1); toastIs("Reported. A squad owner will review it.")
        tap("Invite"); until("link") { vm.squadInviteLink?.endsWith("/join/$code") == true && shows("/join/$code") }
        tap("Block"); toastIs("Ben blocked — you won't see their posts")
        until("Ben's posts gone") { !shows("cleared 1 task(s)") }
        tap("Leave"); toastIs("You left the squad"); assertTrue(shows("Create squad"))
        type("Squad code", "zzzzzz"); tap("Join squad"); toastIs("No squad with that code")
        val full = Stub.call("POST", "/api/squad/create", JSONObject().put("name", "Eight"), Stub.newUser("Dee")).second.getString("code")
        // The creator plus seven joiners make eight members, so one more join is refused.
        repeat(7) { Stub.call("POST", "/api/squad/join", JSONObject().put("code", full), Stub.newUser("M$it")) }
        type("Squad code", full); tap("Join squad"); toastIs("That squad is full")
    }

    @Test fun walletTopUpSnoozeChargeAndOffline() {
        signIn("Cat"); open(Screen.Wallet)
        until("balance") { shows("$0.00") }
        tap("$5"); until("top-up in the ledger") { vm.walletCents == 500 && shows("+$5.00") }
        assertTrue(shows(SimpleDateFormat("MMMM yyyy").format(Date()).uppercase()))
        onUi { vm.buySnooze() }; until("snooze synced") { vm.pendingSync == 0 }
        // The $3 snooze debit leaves 500 − 300 = 200 cents.
        open(Screen.Wallet); until("debit") { shows("−$3.00") && shows("Dispute this charge") }
        // The ledger JSON is used as the failure message, to show what the server listed.
        assertEquals("${vm.ledgerJson}", 200, vm.walletCents)
        vm.api.baseUrl = "http://127.0.0.1:1"
        // With the server unreachable, the $10 top-up is applied locally: 200 + 1000 = 1200 cents.
        tap("$10"); toastIs("Added locally — syncs when online"); assertEquals(1200, vm.walletCents)
        assertFalse(vm.online)
    }
}
