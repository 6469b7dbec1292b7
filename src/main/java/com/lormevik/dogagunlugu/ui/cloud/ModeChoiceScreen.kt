/*
 * Shows the first-run screen with two tappable options, each of which saves an AppMode through
 * AccountStore and then calls onContinue. The account option also sets CloudNav.request to
 * "account" before continuing, so the request is already in place when the caller moves on.
 * ModeOption draws each option as a rounded surface whose whole area is the tap target.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode

/**
 * First-run choice between local use and a cloud account. Local is stored at once; Account is
 * stored too and the account page is requested through CloudNav, so the map opens on sign-in.
 */
@Composable
fun ModeChoiceScreen(onContinue: () -> Unit) {
    // The spacing arrangement with CenterVertically keeps the title, both options and the hint
    // centred as one block with 16 dp gaps.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Nasıl kullanmak istersin?", style = MaterialTheme.typography.headlineSmall)
        ModeOption("📱 Yerel (hesapsız)", "Her şey sadece bu telefonda kalır; hiçbir kayıt sunucuya gitmez.") {
            AccountStore.setMode(AppMode.LOCAL)
            onContinue()
        }
        ModeOption("☁️ Hesap", "Bulut yedeği, cihazlar arası senkron, topluluk ve canlı takip.") {
            AccountStore.setMode(AppMode.ACCOUNT)
            // Set before onContinue, so whatever handles the next screen can already read the
            // request.
            CloudNav.request.value = "account"
            onContinue()
        }
        Text("Modu Menü › Hesap ve senkron'dan istediğin zaman değiştirebilirsin.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * The whole Surface is clickable, not only the text, and both lines use the on-container colour to
 * stay readable on secondaryContainer.
 */
@Composable
private fun ModeOption(title: String, body: String, onPick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPick)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
            Text(body, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}
