/*
 * Posts a new contact, selects it from the contact list the server returns and bumps the reload
 * counter. The add-contact flag is cleared whether the call succeeds or fails.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lormevik.dogagunlugu.sync.ApiClient
import org.json.JSONObject

suspend fun safetyAddContact(
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    selected: SnapshotStateList<String>,
    addContact: MutableState<Boolean>,
    reload: MutableIntState,
    error: MutableState<String>,
) {
    try {
        val response = ApiClient.arr(
            "POST", "/contacts",
            JSONObject()
                .put("name", name.value)
                .put("email", email.value)
                .put("phone", phone.value),
        )
        val contacts = response.objects()
        // Select the newly added contact by matching its email
        val inserted = contacts.lastOrNull { it.optString("email") == email.value.lowercase() }
        if (inserted != null) selected.add(inserted.optString("id"))
        addContact.value = false
        // Runs only on success, so a failed add triggers no reload.
        reload.intValue += 1
    } catch (e: Exception) {
        error.value = ApiClient.friendly(e)
        addContact.value = false
    }
}
