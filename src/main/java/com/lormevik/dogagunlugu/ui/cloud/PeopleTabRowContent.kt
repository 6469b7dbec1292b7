/*
 * Builds one row of the people tab: a status element chosen from the user's relation field,
 * followed by the options button. The action buttons wrap SendRequestAction or
 * AcceptIncomingAction, which reach peopleTabAct with the shared scope, reload counter and error
 * state. The options button writes the user into menuFor.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Because it is a composable function type, an instance can be passed wherever a composable lambda
 * is expected.
 */
class PeopleTabRowContent(
    private val user: JSONObject,
    private val scope: CoroutineScope,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
    private val menuFor: MutableState<JSONObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For example, relation "incoming" shows the Kabul Et button, whose click posts the id
            // to /friends/accept. Any other value, or a missing relation key, shows no status
            // element at all.
            when (user.optString("relation")) {
                "friend" -> Text("✓ Arkadaşsınız", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                "none" -> FilledTonalButton(
                    onClick = remember(scope, user) { SendRequestAction(user, scope, reload, error) },
                ) {
                    // The icon carries no description; the text beside it labels the button.
                    Icon(Icons.Default.PersonAdd, contentDescription = null)
                    Spacer(Modifier.width(4.dp)); Text("Gönder")
                }
                "incoming" -> Button(
                    onClick = remember(scope, user) { AcceptIncomingAction(user, scope, reload, error) },
                ) {
                    Icon(Icons.Default.PersonAdd, contentDescription = null)
                    Spacer(Modifier.width(4.dp)); Text("Kabul Et")
                }
                "requested" -> Text("İstek gönderildi", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Shown for every relation, outside the when; it is keyed on user only, like
            // PeopleTabMenuButton.
            IconButton(onClick = remember(user) { OpenMenuAction(user, menuFor) }) {
                Icon(Icons.Default.MoreVert, contentDescription = "Seçenekler")
            }
        }
    }
}
