/*
 * Drives account flows through the real UI and checks both the view model's state and what the
 * stub server recorded. Each test taps through screens from UiTest and uses until to wait for
 * network work that finishes off the main thread. Direct Stub calls then confirm the server side,
 * such as logging in with the registered password or reading back the streak and the wallet
 * ledger.
 */
package com.syveza.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class AccountTest : UiTest() {
    @Test fun onboardingRegistersAndKeepsTheChoices() {
        // The "6:35 AM" tap becomes alarmMinutes 6 × 60 + 35 = 395, which is checked below.
        listOf("Go on", "Next", "Set me up", "Study", "Next", "Heavy sleeper", "Next", "6:35 AM", "Next").forEach { tap(it) }
        type("Name", "Ava"); type("Email", "ava@t"); type("Password", "pw1"); tap("Create account")
        // The screen moves on at once, but the token arrives only after the register call returns,
        // hence the wait that follows.
        assertEquals(Screen.Permissions, vm.screen)
        until("token") { vm.store.token != null }
        assertEquals("Ava", vm.store.name); assertEquals(395, vm.store.alarmMinutes)
        assertEquals(listOf("speak", "math", "qr", "steps"), vm.chain); assertEquals("hard", vm.store.difficulty)
        assertTrue(vm.why.startsWith("Two quiet hours"))
        val (code, me) = Stub.call("POST", "/api/login", JSONObject().put("email", "ava@t").put("password", "pw1"))
        assertEquals(200, code); assertEquals("Ava", me.getJSONObject("user").getString("name"))
    }

    @Test fun aStoredTokenSkipsTheSplash() {
        onUi { vm.store.token = Stub.newUser("Fe") }
        // Recreating builds a fresh activity and vm is looked up again, so the new start reads the
        // saved token and opens Home.
        rule.activityRule.scenario.recreate(); rule.waitForIdle()
        assertEquals(Screen.Home, vm.screen)
    }

    @Test fun loginRefusesAWrongPasswordThenGoesHome() {
        Stub.newUser("Bo", "bo@t")
        tap("I have an account"); type("Email", "bo@t"); type("Password", "nope"); tap("Log in")
        until("refusal") { toast() == "Wrong email or password" }
        assertEquals(Screen.Splash, vm.screen)
        type("Password", "pw"); tap("Log in")
        until("home") { vm.screen == Screen.Home }
        assertEquals("Bo", vm.name)
    }

    @Test fun registerWhileTheServerIsDownGoesOn() {
        // Nothing answers on this address, so the register call fails and the app keeps the
        // account on the phone without a token.
        vm.api.baseUrl = "http://127.0.0.1:1"
        register("Cy", "cy@t")
        until("toast") { toast() == "Saved on this phone — will sync when the server is reachable" }
        assertEquals(Screen.Permissions, vm.screen); assertNull(vm.store.token)
    }

    @Test fun syncFlushesTheOutboxAndPullsTheProfile() {
        // These are queued before any account exists, so they can reach the server only once
        // registration supplies a token.
        vm.store.queueReceipt(4000, listOf("math"), 0); vm.store.queueSnooze(0)
        register("Di", "di@t", "")
        until("outbox flushed and profile pulled") { vm.pendingSync == 0 && vm.online && vm.walletCents == 0 }
        val me = Stub.call("GET", "/api/me", token = vm.store.token).second.getJSONObject("streak")
        assertEquals(0, me.getInt("current")); assertEquals(1, me.getInt("best"))
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        assertEquals(0, vm.streak); assertEquals("miss", vm.month[today])
        val ledger = Stub.call("GET", "/api/wallet", token = vm.store.token).second.getJSONArray("ledger")
        assertEquals(-300, ledger.getJSONObject(0).getInt("amount_cents"))
        val guess = JSONObject().put("email", "di@t").put("password", "sunrise7")   // a blank password is no shared one
        assertEquals(401, Stub.call("POST", "/api/login", guess).first)
    }
}
