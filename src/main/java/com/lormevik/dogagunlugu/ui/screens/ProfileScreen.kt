/*
 * Shows the name form and keeps typing in local state until the button saves it. On save, the
 * trimmed name goes to SettingsRepository.setUserName and then onComplete is called. Picking a
 * photo is a separate path: a chosen image's Uri goes to applyAvatarPick in a coroutine, whether
 * or not the name is ever saved.
 */
package com.lormevik.dogagunlugu.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.ui.components.applyAvatarPick
import kotlinx.coroutines.launch

/**
 * Name form: shown on first run (no stored name) and when the profile is edited. Saving stores the
 * trimmed name in SettingsRepository, whose userName flow moves MainActivity on; a blank name
 * cannot be saved. The photo is optional and is copied as the avatar at once.
 */
@Composable
fun ProfileScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field starts from the stored name, or empty when none is stored. remember keeps edits
    // across recompositions, so later changes to the stored value do not replace what the user is
    // typing.
    var name by remember { mutableStateOf(SettingsRepository.userName.value.orEmpty()) }
    // GetContent gives null when the user cancels, and then nothing happens. The coroutine runs in
    // the composition's scope, so it is cancelled if the screen leaves composition.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { applyAvatarPick(context, uri) }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Doğa Günlüğü'ne hoş geldin", style = MaterialTheme.typography.headlineSmall)
        Text("Notlarında ve paylaşımlarında görünecek adını yaz.", style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Adın") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text("Profil fotoğrafı seç") }
        // The name is stored before onComplete runs, so the caller sees it saved. Input "  abc "
        // is saved as "abc". A name made only of spaces keeps the button disabled.
        Button(
            onClick = {
                SettingsRepository.setUserName(name.trim())
                onComplete()
            },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Devam") }
    }
}
