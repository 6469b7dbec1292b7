/*
 * Builds the cloud account page, which switches between an email sign-in flow and an account view
 * by whether AccountStore.account holds a value. The page owns the message shown above everything
 * and the coroutine scope, and passes both to AccountActions so results outlive that block.
 * AuthForm walks through the login, registration, verification, forgotten-password and reset
 * steps, keeping every field in remembered state and sending each request through one run helper
 * that shows the server's error text. After a sign-in AuthForm raises choosing, and once an
 * account is present the post-login choice dialog appears over the account view.
 */
package com.lormevik.dogagunlugu.ui.cloud

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.Account
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.ApiClient
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.sync.SyncStatus
import com.lormevik.dogagunlugu.ui.components.FullScreenPage
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bulut hesabı sayfası: giriş yoksa e-posta ile giriş / kayıt / doğrulama / şifre sıfırlama
 * adımları, giriş varsa hesap, senkron durumu ve mod seçimi.
 */
@Composable
fun AccountPage(onBack: () -> Unit, onClose: () -> Unit) {
    // The three flows are collected here, so any change in account, mode or sync status recomposes
    // the page.
    val account by AccountStore.account.collectAsState()
    val mode by AccountStore.mode.collectAsState()
    val status by AccountStore.status.collectAsState()
    // Çıkış / silme sonucu sayfada kalır; girişten sonra telefondaki kayıtlar için seçim sorulur.
    val message = remember { mutableStateOf("") }
    // choosing is set by AuthForm's sign-in callback and cleared by PostLoginChoice when a pick
    // finishes.
    var choosing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    FullScreenPage(
        title = if (account != null) "Hesap ve senkron" else "Hesap aç / giriş yap",
        onBack = onBack,
        onClose = onClose,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // account is a delegated property, so it is read once into a local for the null check
            // and smart cast below.
            val acc = account
            if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.primary)
            // With no account the form is shown; with one, the info card and the action buttons,
            // which get the page's message and scope.
            if (acc == null) AuthForm(mode, onClose) { choosing = true } else { AccountInfo(acc, mode, status); AccountActions(message, scope) }
            // The dialog needs both conditions: while choosing is true but the account is still
            // null, nothing is shown until the account arrives.
            if (choosing && acc != null) PostLoginChoice { choosing = false }
        }
    }
}

/** E-posta ile kimlik adımları (AuthStep); her istek hatasında sunucunun mesajı gösterilir. */
@Composable
private fun AuthForm(mode: AppMode, onClose: () -> Unit, onSignedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Device label, manufacturer and model joined by a space, computed once and sent with login,
    // registration and verification.
    val device = remember { "${Build.MANUFACTURER} ${Build.MODEL}" }
    val step = remember { mutableStateOf(AuthStep.LOGIN) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The display name starts from the saved user name, or empty when none is stored.
    val name = remember { mutableStateOf(SettingsRepository.userName.value ?: "") }
    val consent = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    // submitAuth yazar; diğer adımlar info'ya yazar.
    val registerInfo = remember { mutableStateOf("") }
    // info and error use null for no message while registerInfo uses an empty string; the text
    // block below treats both forms as absent.
    val info = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Password and code are cleared before reporting sign-in, so they do not stay in remembered
    // state; email and name are kept.
    val onLoggedIn = { password.value = ""; code.value = ""; onSignedIn() }

    // Every request first clears old messages and disables the request buttons, turns any
    // exception into ApiClient.friendly text in error, and re-enables the buttons in finally.
    fun run(action: suspend () -> Unit) {
        busy.value = true; error.value = null; info.value = null; registerInfo.value = ""
        scope.launch {
            try {
                action()
            } catch (e: Exception) {
                error.value = ApiClient.friendly(e)
            } finally {
                busy.value = false
            }
        }
    }
    // Changing step clears only the messages; field values stay, so an email typed on one step is
    // reused by the next.
    fun go(s: AuthStep) { step.value = s; error.value = null; info.value = null; registerInfo.value = "" }

    Text(
        when (step.value) {
            AuthStep.LOGIN -> "E-posta ile giriş"
            AuthStep.REGISTER -> "Yeni hesap"
            AuthStep.VERIFY -> "E-posta doğrulama"
            AuthStep.FORGOT -> "Şifre sıfırlama"
            AuthStep.RESET -> "Yeni şifre belirle"
        },
        style = MaterialTheme.typography.titleLarge,
    )
    (info.value ?: registerInfo.value.ifEmpty { null })?.let {
        Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
    }
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
    // enabled gates only the buttons that send a request; the step-switching text buttons carry no
    // enabled flag.
    val enabled = !busy.value
    // No button in this form calls go with VERIFY or RESET, so those steps are reached only
    // through the functions that are handed step: submitAuth, forgotPassword and resetPassword.
    when (step.value) {
        AuthStep.LOGIN -> {
            Field(email, "E-posta", KeyboardType.Email)
            Field(password, "Şifre", KeyboardType.Password, secret = true)
            // Login needs a non-blank email and a non-empty password; a password made only of
            // spaces passes this check.
            Button(
                onClick = { run { login(device, email, password, onLoggedIn) } },
                enabled = enabled && email.value.isNotBlank() && password.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Giriş yap") }
            TextButton(onClick = { go(AuthStep.FORGOT) }) { Text("Şifremi unuttum") }
            TextButton(onClick = { go(AuthStep.REGISTER) }) { Text("Hesabın yok mu? Kayıt ol") }
        }
        AuthStep.REGISTER -> {
            Field(name, "Görünen ad")
            Field(email, "E-posta", KeyboardType.Email)
            Field(password, "Şifre", KeyboardType.Password, secret = true)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
                Text("Kullanım koşullarını ve gizlilik metnini kabul ediyorum", style = MaterialTheme.typography.bodySmall)
            }
            // Registration also needs the consent box ticked; submitAuth receives step and
            // registerInfo as holders, which is how a registration can move the form on and leave
            // its notice.
            Button(
                onClick = { run { submitAuth(device, email, password, name, consent, step, registerInfo, onLoggedIn) } },
                enabled = enabled && email.value.isNotBlank() && password.value.isNotEmpty() && consent.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Kayıt ol") }
            TextButton(onClick = { go(AuthStep.LOGIN) }) { Text("Zaten hesabım var") }
        }
        AuthStep.VERIFY -> {
            // The email shown is the one typed on an earlier step; this step has no email field,
            // so it cannot be changed here.
            Text(email.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The label asks for six digits, but only a non-blank value is checked before sending.
            Field(code, "6 haneli kod", KeyboardType.Number)
            Button(
                onClick = { run { verifyEmail(device, email, code, onLoggedIn) } },
                enabled = enabled && code.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Doğrula") }
            // Resend keeps the current step and reports through info; it is disabled while a
            // request runs.
            TextButton(onClick = { run { resendCode(email, info) } }, enabled = enabled) { Text("Kodu tekrar gönder") }
        }
        AuthStep.FORGOT -> {
            Field(email, "E-posta", KeyboardType.Email)
            // forgotPassword gets step and info, so moving on to RESET is left to it.
            Button(
                onClick = { run { forgotPassword(email, step, info) } },
                enabled = enabled && email.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Kod gönder") }
            TextButton(onClick = { go(AuthStep.LOGIN) }) { Text("Girişe dön") }
        }
        AuthStep.RESET -> {
            // The code and new password are sent with the email entered on the FORGOT step.
            Text(email.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Field(code, "6 haneli kod", KeyboardType.Number)
            Field(password, "Yeni şifre", KeyboardType.Password, secret = true)
            // resetPassword also receives step and info, so any step change after a reset happens
            // there.
            Button(
                onClick = { run { resetPassword(email, code, password, step, info) } },
                enabled = enabled && code.value.isNotBlank() && password.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Şifreyi değiştir") }
            TextButton(onClick = { go(AuthStep.LOGIN) }) { Text("Girişe dön") }
        }
    }
    // Hesap modunu seçip giriş yapmayan kullanıcı buradan yerel moda döner.
    if (mode == AppMode.ACCOUNT) {
        // Shown only in account mode with no sign-in: it sets local mode, then closes the page.
        OutlinedButton(
            onClick = { AccountStore.setMode(AppMode.LOCAL); onClose() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Hesapsız devam et (yerel mod)") }
    }
}

/**
 * Single-line text field bound to one string state; type picks the keyboard only and does no
 * validation, and secret masks the shown text.
 */
@Composable
private fun Field(
    state: MutableState<String>,
    label: String,
    type: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Giriş yapılmış hesap: kullanıcı, senkron durumu ve yerel / hesaplı mod seçimi. */
@Composable
private fun AccountInfo(acc: Account, mode: AppMode, status: SyncStatus) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // UserAvatar takes an author JSON object, so one is built from the account; a null
            // avatarUrl is stored as JSONObject.NULL because put with a plain null would remove
            // the key.
            UserAvatar(JSONObject().put("displayName", acc.displayName).put("avatarUrl", acc.avatarUrl ?: JSONObject.NULL), 48)
            Column {
                Text(acc.displayName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (mode == AppMode.ACCOUNT) "Hesaplı mod · bulut senkronu açık" else "Yerel mod · kayıtlar sunucuya gönderilmiyor",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // Sync details and the switch to local mode appear only in account mode; local mode shows just
    // the button back.
    if (mode == AppMode.ACCOUNT) {
        Text("Senkron", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(
            when {
                // progress is appended after a space only when present.
                status.running -> "↻ Senkronize ediliyor…" + (status.progress?.let { " $it" } ?: "")
                status.error != null -> "! ${status.error}"
                status.pending > 0 -> "${status.pending} değişiklik gönderilmeyi bekliyor"
                // A lastSyncAt of zero or less is read as never synced.
                status.lastSyncAt > 0 -> "✓ Güncel · son senkron ${ago(status.lastSyncAt)}"
                else -> "Henüz senkronize edilmedi"
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // An extra status message, when present, is shown under the main line.
        status.message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Switches to local mode without signing out, so the account stays and this page keeps
        // showing it.
        OutlinedButton(onClick = { AccountStore.setMode(AppMode.LOCAL) }, modifier = Modifier.fillMaxWidth()) {
            Text("Yerel moda geç (hesap kalır)")
        }
    } else {
        Button(onClick = { AccountStore.setMode(AppMode.ACCOUNT) }, modifier = Modifier.fillMaxWidth()) {
            Text("Hesaplı moda dön")
        }
    }
}
