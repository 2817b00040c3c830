/*
 * Renders the wallet ledger as headed groups of rows, with a notice when the flat ledger list is
 * empty. Each row is classed as held, credit or debit from its status, kind and cents. That class
 * sets the glyph, its tint and which extra line appears under the note. Debit rows get a tappable
 * dispute link that only raises a toast through the view model.
 */
package com.syveza.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syveza.app.AppVm
import com.syveza.app.ui.theme.U

// Ledger card content of the wallet screen: rows grouped under a heading, each with sign glyph, note, date/status and amount.
class WalletLedgerContent(
    private val ledger: List<LedgerRow>,
    private val groups: List<Pair<String, List<LedgerRow>>>,
    private val vm: AppVm,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Only the flat ledger list decides this notice; groups are drawn either way, so an empty
        // groups list with ledger rows shows nothing at all.
        if (ledger.isEmpty()) {
            Text("No movement yet. Clean mornings are cheap.", color = U.faint, fontSize = 12.sp)
        }
        groups.forEachIndexed { gi, group ->
            if (gi > 0) Spacer(Modifier.height(18.dp))
            Eyebrow(group.first, U.faint)
            Spacer(Modifier.height(12.dp))
            group.second.forEachIndexed { ri, row ->
                if (ri > 0) HDivider(11.dp, 46.dp)
                // Held wins over credit in both tone and sign, so a held top-up shows "?" in sky
                // rather than "+".
                val held = row.status.contains("held", ignoreCase = true)
                // Kind alone can make a row a credit, so kind "TopUp" with -500 cents gets a mint
                // "+" glyph while its amount on the right is still tinted alert.
                val credit = row.kind.contains("topup", ignoreCase = true) || row.cents > 0
                val tone = when { held -> U.sky; credit -> U.mint; else -> U.alert }
                val sign = when { held -> "?"; credit -> "+"; else -> "−" }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GlyphBlock(sign, tone)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(row.note, color = U.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
                        Spacer(Modifier.height(2.dp))
                        // Keeps the first ten characters of the timestamp and shows a dash when
                        // that part is blank.
                        Text("${row.at.take(10).ifBlank { "—" }} · ${row.status}", color = U.faint, fontSize = 11.sp)
                        // Only rows that are neither credit nor held offer the dispute link.
                        if (!credit && !held) {
                            Text(
                                "Dispute this charge",
                                color = U.sky,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { vm.toast("Dispute opened — the charge is held while a human reads the evidence log.") }.padding(top = 4.dp),
                            )
                        }
                        if (held) Text("Held — under review, no money has moved", color = U.sky, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 3.dp))
                    }
                    Spacer(Modifier.width(10.dp))
                    // Colour here follows only the sign of cents, with zero counted as positive,
                    // not the held or credit class.
                    Text(signedMoney(row.cents), color = if (row.cents >= 0) U.mint else U.alert, fontSize = 14.5.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.4).sp, style = Tabular)
                }
            }
        }
    }
}
