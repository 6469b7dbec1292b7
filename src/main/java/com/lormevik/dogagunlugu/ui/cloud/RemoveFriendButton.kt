/*
 * Text button labelled Kaldır that runs RemoveFriendAction for the given user; the scope and user
 * key the remembered handler.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class RemoveFriendButton(
    private val scope: CoroutineScope,
    private val user: JSONObject,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A new RemoveFriendAction is built only when scope or user changes; otherwise
        // recompositions reuse the remembered one.
        TextButton(onClick = remember(scope, user) { RemoveFriendAction(user, scope, reload, error) }) { Text("Kaldır") }
    }
}
