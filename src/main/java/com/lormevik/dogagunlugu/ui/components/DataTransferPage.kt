/*
 * Renders a scrollable information screen about full local backups and file imports. It shows how
 * many records are on the phone and when the last local export was made, and passes every action
 * to the caller through the callbacks. Record counts are loaded once, on the IO dispatcher, when
 * the page enters composition. Account mode and account are observed from AccountStore, so the
 * cloud-comparison text follows live changes. The page never exports or imports anything itself.
 * Section and Bullet are private layout helpers that give each block a titled card and each list
 * item a bullet row.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode
import com.lormevik.dogagunlugu.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun DataTransferPage(
    onExport: () -> Unit,
    onImport: () -> Unit,
    onOpenAccount: () -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit
) {
    // The context is captured here for both SyncEngine.localCounts and TransferPrefs.lastExport
    // further down.
    val context = LocalContext.current
    // collectAsState recomposes the page whenever AccountStore emits. Mode and account together
    // choose the cloud-comparison text and whether the account button appears.
    val mode by AccountStore.mode.collectAsState()
    val account by AccountStore.account.collectAsState()
    // Local record counts; stays null if they can't be read.
    var counts by remember { mutableStateOf<SyncEngine.LocalCounts?>(null) }
    // The Unit key runs this only when the page enters composition, not on recomposition. Leaving
    // the page cancels the coroutine. Any exception leaves counts null, so the count line is
    // hidden instead of crashing the screen.
    LaunchedEffect(Unit) {
        counts = withContext(Dispatchers.IO) {
            try { SyncEngine.localCounts(context) } catch (e: Exception) { null }
        }
    }
    // Read once per entry into composition because of remember. An export finished while this page
    // stays open is not reflected until the page is shown again.
    val last = remember { TransferPrefs.lastExport(context) }
    // The pattern gives the day, the full month name, the year and the 24-hour time. The Turkish
    // locale produces Turkish month names. It is remembered so it is not rebuilt on every
    // recomposition.
    val fmt = remember { SimpleDateFormat("d MMMM yyyy HH:mm", Locale("tr", "TR")) }

    FullScreenPage(
        title = "Dışarı / içeri aktar", onBack = onBack,
        subtitle = "Yerel dosya • hesapla ilgisi yok", onClose = onClose
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and moves
        // with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This highlighted card opens the page by stating that these backups are phone files,
            // separate from the account and the server.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                Text(
                    "Buradaki yedekler telefonunda bir dosya olarak tutulur; hesabınla ya da " +
                        "sunucuyla bir bağlantısı yoktur.",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Nothing renders while counts is null, whether it is still loading or failed to load.
            // For example, a result of routes=3, notes=12, categories=2, areas=1, media=5 yields a
            // single line listing those five numbers in that order.
            counts?.let { c ->
                Text(
                    "Telefonunda şu an: ${c.routes} rota, ${c.notes} not, " +
                        "${c.categories} kategori, ${c.areas} alan, ${c.media} ek dosya.",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // ── Export ─────────────────────────────────────────────────────
            Section("⬆️ Dışarı aktar (tam yedek)") {
                Text(
                    "Tüm verilerini tek bir .zip dosyasına koyar:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Bullet("Saha notları ve kütüphane notları (fotoğraf, video, ses ekleriyle)")
                Bullet("Kayıtlı ve planlanmış rotalar, tüm GPS noktaları, kayıttaki hava durumu")
                Bullet("Kategoriler, not bağlantıları, alanlar (geofence) ve profil bilgin")
                Text(
                    "Ne zaman kullanılır: telefon değiştirirken, sıfırlamadan önce, uzun bir " +
                        "geziden sonra arşiv olarak.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Any value above zero counts as a past export and is formatted as epoch
                // milliseconds through Date(last). Zero or a negative value shows the
                // never-backed-up message instead.
                Text(
                    if (last > 0) "Son yerel yedek: ${fmt.format(Date(last))}"
                    else "Bu telefonda henüz yerel yedek alınmadı.",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold
                )
                // This only calls onExport; building and sharing the zip happens wherever the
                // caller wires the callback.
                Button(onClick = onExport, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Backup, contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp))
                    Text("Tüm verileri .zip olarak kaydet / paylaş")
                }
            }

            // ── Import ─────────────────────────────────────────────────────
            Section("⬇️ İçeri aktar") {
                Text(
                    "İki tür dosya açılabilir:",
                    style = MaterialTheme.typography.bodyMedium
                )
                // These bullets are explanatory text only. Nothing on this page checks, previews
                // or merges imported data.
                Bullet("Tam yedek (.zip): telefondaki her şeyin yerine yedektekini koyar. Önce içeriği " +
                    "gösterir (\"Bu dosyada 12 rota, 48 not var\"), onaylamadan hiçbir şey değişmez.")
                Bullet("Paylaşım paketi (.doga): bir arkadaşının gönderdiği rota, not, kategori veya " +
                    "alan. Mevcut verilerine EKLENİR. Aynı kayıt varsa güncelle, atla ya da kopya " +
                    "oluştur seçebilirsin.")
                Text(
                    "İçe aktarılanlar \"İçe aktarılanlar\" filtresiyle ve gönderenin adıyla ayrı görünür.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // A tonal button sets import visually below export's filled button; like export,
                // it only calls its callback.
                FilledTonalButton(onClick = onImport, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Restore, contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp))
                    Text("Dosyadan içeri aktar")
                }
            }

            Section("📎 Tek bir kaydı dosya olarak göndermek") {
                Text(
                    "Bir rotayı, notu veya kategoriyi dosya olarak paylaşmak için o " +
                        "kaydın menüsünden \"Dosya olarak paylaş\" (veya \"Rota dosyası " +
                        "olarak gönder\") yolunu kullan. O şekilde oluşan dosya burada " +
                        "içe aktarıldığında mevcut verine eklenir; içinde fotoğraf varsa " +
                        "onlar da kopyalanır.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Section("☁️ Hesap ve bulut yedeği ile farkı") {
                // The account wording needs both mode == ACCOUNT and a non-null account. Every
                // other combination, including ACCOUNT mode with a null account, shows the
                // local-mode wording.
                Text(
                    if (mode == AppMode.ACCOUNT && account != null)
                        "Hesabınla giriş yaptığın için verilerin zaten otomatik olarak sunucuya " +
                            "yedekleniyor ve diğer cihazlarınla senkronlanıyor. Buradaki yerel yedek " +
                            "bunun yerine geçmez; ek bir güvence olarak, internetsiz saklayabileceğin " +
                            "bir kopyadır."
                    else
                        "Şu an yerel moddasın: verilerin sadece bu telefonda. Telefon kaybolursa ya " +
                            "da bozulursa elindeki tek kopya buradan aldığın yedektir. İstersen hesap " +
                            "açarak otomatik bulut yedeğine geçebilirsin; o zaman da bu yerel yedek " +
                            "ek bir güvence olarak kullanılabilir.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // This checks account alone, not mode. With a non-null account but a mode other
                // than ACCOUNT, the local-mode text appears without this button. With a null
                // account the button appears whatever the mode.
                if (account == null) {
                    TextButton(onClick = onOpenAccount) {
                        Icon(Icons.Default.CloudUpload, contentDescription = null,
                            modifier = Modifier.padding(end = 6.dp))
                        Text("Hesap açmayı düşün")
                    }
                }
                Text(
                    "Not: Hesaplı modda tam yedek içeri aktarılırsa telefondaki veriler yedektekiyle " +
                        "değişir ve bu değişiklikler senkronla hesabına da yansır.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Adds extra space below the last card beyond the column's 16dp padding.
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // Each section is a low-emphasis card holding a column: the title first, then the caller's
    // content, spaced 8dp apart.
    Card(colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                Text(title, style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
                content()
            }
        )
    }
}

@Composable
private fun Bullet(text: String) {
    // Top alignment keeps the bullet level with the first line when the text wraps to several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        Text("•", modifier = Modifier.padding(end = 8.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
