/*
 * Renders the squad and wallet screens from JSON that the view model holds. The squad screen asks
 * the view model to load once, then reads vm.squadJson: a missing squad or an empty "code" shows a
 * create-or-join form, and anything else shows the code card, the member list and the feed. The
 * wallet screen loads the ledger, turns it into LedgerRow values sorted by their "at" string,
 * groups them by month and hands both to WalletLedgerContent. The private objects() helper turns a
 * possibly null JSONArray into a list of objects, so a missing array gives an empty list. Every
 * button only calls a view model method, and the screens keep no server data of their own.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syveza.app.AppVm
import com.syveza.app.taskOf
import com.syveza.app.ui.theme.Avatar
import com.syveza.app.ui.theme.Chip
import com.syveza.app.ui.theme.GhostButton
import com.syveza.app.ui.theme.GlassCard
import com.syveza.app.ui.theme.LocalAccent
import com.syveza.app.ui.theme.PrimaryButton
import com.syveza.app.ui.theme.SectionLabel
import com.syveza.app.ui.theme.U
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/* =============================================================================
   SOCIAL SCREENS — Squad / Wallet
   ============================================================================= */

private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

// ─────────────────────────────────────────────────────────────────────────────
// SQUAD
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun SquadScreen(vm: AppVm) {
    val a = LocalAccent.current
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadSquad() }
    // The last squad loaded stays shown from the cache while offline.
    val sq = vm.squadJson
    // Both a null squad and a squad without a "code" field give "", and that selects the
    // create-or-join form below.
    val code = sq?.optString("code").orEmpty()
    // rememberSaveable keeps the typed name and code through configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    var join by rememberSaveable { mutableStateOf("") }
    // The !! cannot fail here, because a non-empty code can only come from a non-null squad.
    ScreenScaffold(if (code.isEmpty()) "Squad" else sq!!.optString("name"), { vm.back() }) {
        if (code.isEmpty()) {
            Text("A squad sees how your mornings go. Start one, or join with a code.", color = U.dim, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Squad name") })
            Spacer(Modifier.height(8.dp))
            // The button stays disabled while the name is blank, and the name is trimmed before it
            // is sent.
            PrimaryButton("Create squad", enabled = name.isNotBlank()) { vm.createSquad(name.trim()) }
            Spacer(Modifier.height(18.dp))
            OutlinedTextField(join, { join = it }, Modifier.fillMaxWidth(), label = { Text("Squad code") })
            Spacer(Modifier.height(8.dp))
            GhostButton("Join squad") { vm.joinSquad(join) }
            // Leaves the content lambda early, so none of the code card, member list or feed is
            // composed without a squad.
            return@ScreenScaffold
        }
        GlassCard {
            Eyebrow("Code", U.faint)
            Text(code, color = U.text, fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            // Drawn only while the view model holds a non-null invite link.
            vm.squadInviteLink?.let { Text(it, color = U.sky, fontSize = 12.sp) }
            Spacer(Modifier.height(10.dp))
            ButtonPair("Invite", { vm.fetchInvite() }, "Leave", { vm.leaveSquad() })
        }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Members")
        Spacer(Modifier.height(8.dp))
        // A missing "members" array gives no cards, and missing fields fall back to "" or 0
        // through the opt* calls.
        sq!!.optJSONArray("members").objects()
            .map { SqMember(it.optString("name"), it.optString("status"), it.optString("detail"), it.optInt("streak")) }
            .forEach { m ->
                GlassCard(Modifier.padding(bottom = 9.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Avatar(m.name.initial(), a.gradient)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(m.name, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text("${m.status} · ${m.detail}", color = U.faint, fontSize = 11.5.sp)
                        }
                        Text("${m.streak}🔥", color = U.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Both actions name the member only by display name.
                    ButtonPair("Nudge", { vm.nudge(m.name) }, "Roast", { vm.roast(m.name) })
                }
            }

        Spacer(Modifier.height(16.dp))
        SectionLabel("Feed")
        Spacer(Modifier.height(8.dp))
        // sq needs no !! here because the earlier sq!! smart-casts it. When "tasks" is missing,
        // the list size is 0, so t!! is never evaluated.
        sq.optJSONArray("feed").objects().map { p ->
            SqFeed(p.optInt("id"), p.optInt("author_id"), p.optString("user"), p.optString("type"), p.optString("text"),
                p.optString("at"), p.optInt("fire"), p.optInt("clap"), p.optJSONArray("tasks").let { t -> List(t?.length() ?: 0) { t!!.getString(it) } })
        }.forEach { p ->
            GlassCard(Modifier.padding(bottom = 9.dp)) {
                // The "at" string goes through clockTime for display.
                Text("${p.user} · ${clockTime(p.at)}", color = U.faint, fontSize = 11.5.sp)
                Text(p.text, color = U.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Task ids become labels through taskOf and are joined in chain order, for example
                // "A → B".
                if (p.tasks.isNotEmpty()) Text(p.tasks.joinToString(" → ") { taskOf(it).label }, color = U.dim, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The counts shown come from the last loaded feed, and react only sends the
                    // post id and the reaction kind.
                    Chip("🔥 ${p.fire}", false, Modifier.padding(end = 8.dp)) { vm.react(p.id, "fire") }
                    Chip("👏 ${p.clap}", false) { vm.react(p.id, "clap") }
                    Spacer(Modifier.weight(1f))
                    Text("Report", color = U.faint, fontSize = 12.sp, modifier = Modifier.clickable { vm.reportPost(p.id) }.padding(8.dp))
                    // Block is hidden when the post's user string equals the current user's name,
                    // so the comparison is by display name and not by id.
                    if (p.user != vm.name) {
                        // blockMember receives both the author id and the display name.
                        Text("Block", color = U.alert, fontSize = 12.sp, modifier = Modifier.clickable { vm.blockMember(p.authorId, p.user) }.padding(8.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// WALLET
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun WalletScreen(vm: AppVm) {
    // As on the squad screen, the wallet loads once each time it enters composition.
    LaunchedEffect(Unit) { vm.loadWallet() }
    // A null ledger gives an empty list, and amounts stay in whole cents.
    val ledger = vm.ledgerJson.objects().map {
        LedgerRow(it.optInt("id"), it.optString("kind"), it.optInt("amount_cents"), it.optString("note"), it.optString("status"), it.optString("at"))
    }.sortedByDescending { it.at }
    // "MMMM yyyy" formats a full month name and a four-digit year in the default locale.
    val monthOf = DateTimeFormatter.ofPattern("MMMM yyyy")
    // groupBy keeps the order in which keys are first seen, so months follow the sorted rows. Any
    // row whose "at" fails Instant.parse, an empty string for example, lands in "Earlier".
    val groups = ledger.groupBy {
        runCatching { monthOf.format(Instant.parse(it.at).atZone(ZoneId.systemDefault())) }.getOrDefault("Earlier")
    }.toList()
    ScreenScaffold("Wallet", { vm.back() }) {
        GlassCard(padding = 22.dp) {
            Eyebrow("Balance", U.faint)
            // The balance comes from vm.walletCents, not from a sum of the ledger rows.
            Text(money(vm.walletCents), color = U.text, fontSize = 40.sp, fontWeight = FontWeight.Black, style = Tabular)
        }
        Spacer(Modifier.height(16.dp))
        SectionLabel("Top up")
        Spacer(Modifier.height(8.dp))
        Row {
            // Amounts are in cents, and the label uses integer division, so 500 shows "$5".
            // invokeOnCompletion also fires when the top-up job fails or is cancelled.
            listOf(500, 1000, 2000).forEach { c ->
                // The ledger is loaded again once the top-up is through.
                Chip("$${c / 100}", false, Modifier.padding(end = 8.dp)) { vm.topUp(c).invokeOnCompletion { vm.loadWallet() } }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Hands the sorted rows and their month groups to WalletLedgerContent and calls its invoke
        // inside the card.
        GlassCard { with(WalletLedgerContent(ledger, groups, vm)) { invoke() } }
        Spacer(Modifier.height(20.dp))
    }
}
