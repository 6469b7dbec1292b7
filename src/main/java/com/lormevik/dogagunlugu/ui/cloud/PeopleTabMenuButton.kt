/*
 * Renders a three-dot icon button that, when tapped, puts this user into menuFor via
 * OpenMenuAction.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Kullanıcının seçenekler menüsünü açan 3 nokta düğmesi. */
class PeopleTabMenuButton(
    private val user: JSONObject,
    private val menuFor: MutableState<JSONObject?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Remember is keyed on user, so one OpenMenuAction survives recompositions and a new one
        // is built only when the user object changes.
        IconButton(onClick = remember(user) { OpenMenuAction(user, menuFor) }) {
            Icon(Icons.Default.MoreVert, contentDescription = "Seçenekler")
        }
    }
}
