/*
 * Builds a scrollable about-and-help screen from fixed content and adds a few live values. The
 * screen has a header with the installed version, a stage badge and the storage mode, then two
 * cards comparing local and account use, then collapsible feature sections, scenario cards, tips,
 * a privacy paragraph, attributions and a safety warning. AboutPage is the only public entry point
 * and composes everything inside FullScreenPage, while ModeCard and ExpandableSection are private
 * renderers it calls once per item. The only live input is AccountStore.mode, which picks the
 * highlighted mode card and the privacy wording; the three top-level lists are fixed and read in
 * order. Two buttons hand web addresses to the system through ACTION_VIEW intents.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.AppInfo
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.sync.AppMode

/**
 * Feature catalogue shown under the capabilities heading, one expandable card per entry in list
 * order. Each AboutSection is built positionally from an emoji, a title and a list of lines.
 * ExpandableSection previews only the first line while collapsed, so every entry must keep at
 * least one line or that call throws.
 */
private val FEATURES = listOf(
    AboutSection("🗺️", "Harita ve katmanlar", listOf(
        "Detaylı (OpenFreeMap), Topoğrafik, Uydu, Hibrit, Canlı, Sade, CARTO ve Gece katmanları",
        "İşaretli yürüyüş parkurları katmanı (waymarkedtrails)",
        "Bölge indirip internetsiz kullanma: Menü › Çevrimdışı haritalar",
        "Yer ve koordinat arama (41.0123, 28.9876 gibi)"
    )),
    AboutSection("📍", "Saha notları", listOf(
        "Haritaya uzun basarak veya yeşil butonla bulunduğun yere not ekle",
        "Fotoğraf, video, sesli not ve her türlü dosya eki (orijinal kalitede)",
        "Not eklendiği anın hava durumu otomatik kaydedilir (sıcaklık, rüzgar, nem, yağış…)",
        "\"Yakınından geçince haber ver\" ile o noktaya yaklaşınca bildirim",
        "Kategoriler ve birden fazla kütüphane notuna bağlantı"
    )),
    AboutSection("📚", "Kütüphane", listOf(
        "Konumsuz bilgi notları: mantar türleri, bitkiler, kamp listeleri…",
        "İç içe kategoriler; bir kütüphane notunu sahada bulduğun her yere bağlayabilirsin",
        "Kütüphane notunda \"Sahada bulunduğu yerler\" listesi"
    )),
    AboutSection("🛤️", "Rota kaydı", listOf(
        "Arka planda güvenilir GPS kaydı (telefon kapatsa bile kaldığı yerden devam)",
        "Mesafe, süre, hareket/duraklama, hız, tempo, tırmanış/iniş, en dik eğim, km dilimleri",
        "Rota boyunca saatlik hava durumu (yağmur, güneş, rüzgar, sıcaklık)",
        "Dokunmatik yükseklik grafiği, başlangıç/bitiş koordinatları",
        "Başlangıca dönüş rehberi, gün batımı uyarısı, GPX dışa aktarma"
    )),
    AboutSection("✏️", "Rota planlama", listOf(
        "Haritada noktalara dokunarak rota çiz, mesafe ve tahmini tırmanışı gör",
        "Planı kaydet, haritada kesikli çizgiyle göster ve sahada takip et"
    )),
    AboutSection("🌤️", "Hava durumu", listOf(
        "Google tarzı saatlik grafik; son 25 gün ve gelecek 15 gün",
        "Analiz: son yağmurdan bu yana geçen gün, toplam yağış, riskli günler, yürüyüş için en uygun gün",
        "Telefonda saklanır: internet yokken de bakılır; saatte bir otomatik, ↻ ile anında güncellenir",
        "Haritada hava katmanı (🌦️ butonu): yağış, sıcaklık, rüzgar okları, bulut, nem; gün ve saat kaydırıcısı, ▶ oynat",
        "Kayıt sırasında fırtına / kuvvetli yağış / sert rüzgar bildirimi",
        "Ana ekran widget'ı: hava + Not / Kayıt kısayolları"
    )),
    AboutSection("🛡️", "Alanlar ve alan bekçisi", listOf(
        "🧰 Araçlar › Alan çiz: parmakla (kalem) ya da köşelere dokunarak alan oluştur",
        "Alanın dışına çıkınca veya içine girince titreşim + bildirim + alarm",
        "Rota kaydı yokken \"Alan bekçisi\" ekran kapalıyken de kontrol eder",
        "Mesafe / alan ölçümü (m², hektar, dönüm), alanları paylaşma"
    )),
    AboutSection("🆘", "Güvenlik", listOf(
        "SOS sayfası: büyük koordinat, 112, SMS ile konum, düdük sesi, fenerle Mors SOS, ekran feneri",
        "Dönüş asistanı: başlangıca dönüş süresini gün batımıyla karşılaştırır, \"Şimdi dönmelisin\" der",
        "Su kaynakları, çeşmeler, barınaklar, dağ evleri katmanı (OpenStreetMap, internetsiz saklanır)"
    )),
    AboutSection("🌙", "Ay, barometre, sezon", listOf(
        "Ay evresi, aydınlık oranı, ay doğuş/batış saatleri",
        "Barometrik rakım: hava durumundaki deniz seviyesi basıncıyla veya bilinen rakımla kalibrasyon",
        "Kütüphane notlarına sezon ayları; \"Şu an sezonunda olanlar\" filtresi"
    )),
    AboutSection("🔄", "Dışarı / içeri aktar (yerel dosya)", listOf(
        "Menü › Dışarı / içeri aktar: tam yedek (.zip) alma ve yükleme tek sayfada",
        "Tek not, rota, kategori veya alan .doga dosyası olarak (ekleriyle) gönderilir; karşı taraf içeri aktarır",
        "Gelen kayıtlarda gönderenin adı, fotoğrafı ve içe aktarma tarihi görünür",
        "Listelerde Tümü / Benim / İçe aktarılanlar / kişi kişi filtre",
        "Tamamen yerel: internet ve hesap kullanılmaz; dosyayı nereye koyacağına sen karar verirsin"
    )),
    AboutSection("☁️", "Hesap ve bulut senkronu (isteğe bağlı)", listOf(
        "Menü › Hesap ve senkron: e-posta ile hesap aç veya giriş yap",
        "Rotalar, notlar, kütüphane, kategoriler, alanlar ve ekler sunucuya yedeklenir",
        "İnternet yokken yapılan her değişiklik telefonda bekler; bağlantı gelince otomatik gider",
        "Telefon değişse, uygulama silinip yüklense de giriş yapınca her şey geri iner",
        "Birden fazla telefonda aynı hesap: biri değişince diğerine de gelir",
        "Video ve ses varsayılan olarak sadece Wi-Fi'de yüklenir (Ayar ile değişir)",
        "Bağlantı şifrelidir: HTTPS'in üstüne her istek ayrıca imzalanır ve şifrelenir"
    )),
    AboutSection("🌐", "Web paneli", listOf(
        "Aynı hesapla bilgisayardan giriş: büyük haritada tüm rotalar, notlar ve alanlar",
        "Haritada rota planlama (yükseklik profili ve tahmini süreyle), not ekleme, alan çizme",
        "Rota analizi: yükseklik grafiği, km dilimleri, kayıttaki hava / şu anki hava, GPX indirme",
        "Gizlilik bölgeleri, acil kişiler, bağlı cihazlar, verimi indir, hesabı sil",
        "Web'de yapılan değişiklik telefona bir sonraki senkronda iner"
    )),
    AboutSection("👥", "Topluluk ve akış", listOf(
        "Menü › Topluluk: arkadaş ara, ekle, kabul et, engelle",
        "Rota, not, etkinlik veya yazı paylaş; Arkadaşlar ve Keşfet akışları",
        "Görünürlük: Sadece ben, Belirli arkadaşlar, Tüm arkadaşlar, Herkese açık",
        "Gizlilik bölgelerindeki (ev, yazlık) noktalar başkalarına hiç gösterilmez",
        "Notlarda konumu ~1 km bulanıklaştırma (mantar yerleri, nadir türler için)",
        "Beğeni, yorum, şikayet ve bildirimler"
    )),
    AboutSection("📡", "Canlı takip", listOf(
        "Rota kaydetmeden sadece anlık konumunu ve baktığın yönü (pusula oku) paylaş",
        "Tüm arkadaşlar ya da sadece etkinliktekiler görsün; süre sonunda kendiliğinden durur",
        "Uygulaması olmayanlar için süreli izleme linki",
        "Pil dostu: yer değiştirmezsen 2 dakikada bir sinyal gönderir"
    )),
    AboutSection("🛟", "Beni merak et", listOf(
        "Doğaya çıkmadan dönüş saatini ve acil kişilerini seç",
        "Süre + pay dolunca sana \"İyi misin?\" sorulur (bildirim ve e-posta)",
        "15 dakika yanıt yoksa acil kişilerine son konumun ve izleme linki e-postayla gider",
        "Zamanlayıcı sunucuda çalışır: telefonun çekmese, şarjı bitse bile işler",
        "\"Döndüm\" deyince kapanır; daha önce uyarı gittiyse kişilere \"güvende\" e-postası gider"
    )),
    AboutSection("📅", "Etkinlikler (planlama)", listOf(
        "Planlanan rotadan etkinlik oluştur: tarih, açıklama, kontrol listesi ve ekipman",
        "Tahmini süre mesafe ve tırmanıştan, senin geçmiş yürüyüş hızınla hesaplanır",
        "Durum: Taslak › Hazırlık › Devam ediyor › Tamamlandı",
        "Tek tuşla \"Rotayı başlat\": plan haritada görünür, kayıt başlar",
        "Arkadaş davet et, birlikte kontrol listesini işaretle, etkinlik günü grupça canlı harita"
    )),
    AboutSection("🧭", "Pusula ve GPS", listOf(
        "Pusula (coğrafi/manyetik kuzey), su terazisi, manyetik sapma, barometre",
        "Uydular: kullanılan/görünen, sistem sistem (GPS, Galileo, GLONASS, BeiDou…)",
        "Gökyüzü haritası ve uydu uydu sinyal gücü (dB-Hz), HDOP/VDOP, ilk kilitlenme süresi, çift frekans",
        "Doğruluk, rakım, hız, hareket yönü; ondalık, DMS ve UTM koordinatlar",
        "Güneş ve ay doğuş/batış saatleri, kalan gün ışığı"
    )),
    AboutSection("📊", "Keşfet ve istatistik", listOf(
        "Keşfet: notlar ve rotalar arasında sağa-sola kaydırarak gezin (harita görüntülü)",
        "Mevsim hafızası: geçmiş yıllarda bu ay / bu mevsim eklediğin notlar",
        "İstatistikler: toplam km, son 12 ay grafiği, rekorlar, kişiler"
    ))
)

/**
 * Example use cases stored as title-to-body pairs. AboutPage destructures each pair into a heading
 * and a paragraph inside one tinted card, so list order is display order and these cards never
 * collapse.
 */
private val SCENARIOS = listOf(
    "🍄 Mantar avı" to "Sonbaharda ormanda bulduğun her mantar yerine fotoğraflı saha notu ekle ve kütüphanedeki \"Kanlıca\" notuna bağla. Ertesi yıl Katmanlar › Mevsim hafızası › \"Bu mevsim, geçmiş yıllarda\" ile aynı yerlere git; yanına \"yakınından geçince haber ver\" koyarsan oradan geçerken telefon seni uyarır.",
    "🥾 Günübirlik yürüyüş" to "Başlamadan Hava durumu sayfasından yağmur/rüzgar uyarılarına bak. Menü › Rota kaydını başlat. Yolda gördüklerini not et; bitince rota ayrıntısında km dilimlerini, en dik yokuşu ve saatlik hava durumunu incele.",
    "🗺️ İnternetsiz bölge" to "Gitmeden önce Menü › Çevrimdışı haritalar'dan bölgeyi indir. Sahada internet olmasa da harita, GPS, rota kaydı ve notlar çalışır; hava durumu internet gelince otomatik tamamlanır.",
    "✏️ Yeni parkur planı" to "Menü › Rota planla ile haritada noktalara dokun; mesafe ve tırmanış hesaplanır. Planı kaydet, sahada \"Bu planı takip et\" ile mavi kesikli çizgiyi izle.",
    "👥 Arkadaşla paylaşım" to "Bir notu veya rotayı paylaş › Doğa Günlüğü dosyası. Arkadaşın dosyayı açınca senin adın ve fotoğrafınla içe aktarır; kendi listelerinde \"👤 Senin adın\" filtresiyle görür.",
    "⛺ Kamp çevresi" to "Kampı kurunca 🧰 Araçlar › Alan çiz ile kamp çevresini parmağınla çiz, \"Dışına çıkınca uyar\" seç ve Alan bekçisini aç. Gece veya sisli havada alanın dışına çıkarsan telefon titreyip alarm çalar.",
    "🌧️ Yarın yürüyüş var mı?" to "Hava durumu sayfasında yarına dokun: saat saat yağış olasılığı ve rüzgara bak. Haritadaki 🌦️ katmanında ▶ ile yağmurun bölgeye hangi saatte geleceğini izle.",
    "📱 Telefon değişimi" to "Hesabın varsa: yeni telefonda giriş yap, her şey kendiliğinden iner. Yerel kullanıyorsan: Menü › Dışarı / içeri aktar › Dışarı aktar ile .zip al, yeni telefonda aynı sayfadan İçeri aktar.",
    "🏔️ Tek başına zirve" to "Çıkmadan Menü › Canlı takip › Beni merak et ile dönüş saatini ayarla ve acil kişini seç. İstersen canlı paylaşımı da aç. Dönmezsen ve yanıt vermezsen ailene son konumunla e-posta gider; döndüğünde \"Döndüm\" de.",
    "👨‍👩‍👧 Grup yürüyüşü" to "Haritada rotayı planla, Etkinlikler'den etkinlik yap ve arkadaşlarını davet et. Kontrol listesini birlikte işaretleyin. Yürüyüş günü herkes canlı paylaşımı \"Sadece etkinliktekiler\" ile açarsa grubu tek haritada görürsünüz.",
    "💻 Bilgisayarda planlama" to "Web panelinde büyük haritada rotayı çiz; yükseklik ve tahmini süre çıkar. Telefonu açtığında plan senkronla gelir; Etkinlikler'den \"Rotayı başlat\" de."
)

/**
 * Short hints rendered one per row with a bulb prefix, in list order, below the scenarios.
 */
private val TIPS = listOf(
    "Rota kaydı kesiliyorsa Ayarlar › Pil optimizasyonu'ndan Doğa Günlüğü'nü kısıtlamasız yap.",
    "Kayıt sürerken eklenen başlıksız notlar otomatik \"Rota adı - 1, - 2…\" diye adlandırılır.",
    "Ekleri uzun süre saklamak için not ayrıntısındaki \"Tümünü kaydet\" ile galeriye/indirilenlere kopyalayabilirsin.",
    "Haritadaki konum butonuna tekrar basınca pusula moduna geçer.",
    "Bir kütüphane notunu açınca o bilginin sahada nerelerde not edildiğini görürsün.",
    "Hava verisi telefonda saklanır; yola çıkmadan internet varken Hava durumu sayfasını bir kez açman yeterli.",
    "Su kaynakları katmanı için gideceğin bölgeye internet varken yaklaştır; sonra internetsiz de görünür.",
    "Menüdeki Hesap ve senkron satırının yanındaki işaret senkron durumunu gösterir: ✓ tamam, sayı bekleyen değişiklik, ↻ çalışıyor, ! hata.",
    "Arazide internet yoksa endişelenme: kayıtlar telefonda bekler, ilk bağlantıda kendiliğinden gönderilir.",
    "Bir notu herkese açık paylaşırken \"Konumu bulanıklaştır\" seçeneğiyle yerini tam vermeden paylaşabilirsin.",
    "Web panelindeki Ayarlar › Gizlilik bölgeleri ile evinin çevresini işaretle; paylaşılan rotalarda o kısım görünmez.",
    "Haritada bir yere uzun basınca oranın senden uzaklığını ve o noktanın hava durumunu görürsün."
)

/**
 * Entry point for the screen. onBack and onClose are only forwarded to FullScreenPage and nothing
 * in this function calls them itself, so closing behaviour depends entirely on that wrapper.
 */
@Composable
fun AboutPage(onBack: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // Looks up the installed package's versionName once and keeps it across recompositions, so the
    // package manager is not queried again while the page scrolls or recomposes. A null
    // versionName and any lookup failure both become an empty string, which the header later shows
    // as "-".
    val version = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }
    FullScreenPage("Hakkında ve kullanım", onBack, onClose = onClose) {
        // verticalScroll comes before padding, so the 16dp inset sits inside the scrolling content
        // and scrolls with it. spacedBy(12dp) puts the same gap between every direct child,
        // headings and cards alike.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Başlık
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // 88dp circular badge in the primary container colour with the emoji centred in
                // it.
                Box(
                    Modifier.size(88.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) { Text("🌲", style = MaterialTheme.typography.displayMedium) }
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The app name and the optional stage badge share one row, centred vertically
                    // so the smaller badge lines up with the larger heading.
                    Text("Doğa Günlüğü", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium)
                    // The stage label is drawn only for beta builds. Its text comes from
                    // AppInfo.STAGE, and it sits 8dp to the right of the app name on a
                    // tertiary-coloured pill.
                    if (AppInfo.isBeta) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            AppInfo.STAGE,
                            color = MaterialTheme.colorScheme.onTertiary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(8.dp))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
                // Reads the mode's current value directly at composition time instead of
                // collecting it. Any mode other than ACCOUNT is labelled as local.
                val deviceMode = if (AccountStore.mode.value == AppMode.ACCOUNT) "hesaplı mod" else "yerel mod"
                // Avoids showing the tag twice. A beta build whose versionName already contains
                // "beta" in any letter case, such as "x.y-Beta", gets no suffix, while one named
                // "x.y" is shown as "Sürüm x.y beta". With an empty version, the line reads "Sürüm
                // - beta" on beta builds.
                val betaTag = if (AppInfo.isBeta && !version.contains("beta", true)) " beta" else ""
                // ifEmpty swaps an empty version for "-" so the line never shows "Sürüm" followed
                // by nothing. The data-format label after it is fixed text.
                Text(
                    "Sürüm ${version.ifEmpty { "-" }}$betaTag  •  veri biçimi v5  •  $deviceMode",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Opens the download page in whichever app handles ACTION_VIEW for the address.
                // Every exception from startActivity is swallowed, including the case where no
                // handler is installed, so the tap then does nothing and no message is shown.
                TextButton(onClick = {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://nature-diary.example/indir"))
                        )
                    } catch (_: Exception) {}
                }) { Text("Uygulamaları indir") }
                // Extra beta notice in the tertiary colour, shown under the same AppInfo.isBeta
                // condition as the badge.
                if (AppInfo.isBeta) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Beta sürüm: uygulama sahada test ediliyor. Hata görürsen ya da " +
                        "bir şey eksikse haber ver. Verilerini düzenli yedeklemeni öneririz.",
                        color = MaterialTheme.colorScheme.tertiary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(8.dp))
                // Centred summary text, the last element of the header column.
                Text(
                    "Doğada gördüklerini, yürüdüğün yolları ve öğrendiklerini tek yerde toplayan kişisel saha defterin. " +
                        "Mantar, bitki, su kaynağı, kamp yeri… Her şeyi konumu, fotoğrafı, o anki hava durumu ve " +
                        "notlarınla kaydet; internet olmasa bile sahada güvenle kullan, istediğinle paylaş.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // İki mod: Yerel ya da Hesaplı
            Text("İki şekilde kullanabilirsin", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Collecting the mode as Compose state subscribes this page to changes. Switching
            // modes elsewhere then recomposes it and moves the highlight and the privacy text
            // without reopening the screen.
            val currentMode by AccountStore.mode.collectAsState()
            // Exactly one of the two cards is marked current when the mode is LOCAL or ACCOUNT.
            // For any other mode value, neither card is highlighted.
            ModeCard(
                title = "📱 Yerel (hesapsız)",
                current = currentMode == AppMode.LOCAL,
                lines = listOf(
                    "Her şey sadece bu telefonda; hiçbir kayıt sunucuya gitmez",
                    "Harita, GPS, rota kaydı, notlar, kütüphane, hava, pusula, SOS tam çalışır",
                    "Yedeklemeyi kendin yaparsın: Dışarı / içeri aktar",
                    "Topluluk, canlı takip, Beni merak et, etkinlikler ve web paneli kapalıdır"
                )
            )
            ModeCard(
                title = "☁️ Hesaplı (bulut + web + topluluk)",
                current = currentMode == AppMode.ACCOUNT,
                lines = listOf(
                    "Yereldeki her şey + otomatik bulut yedeği ve cihazlar arası senkron",
                    "Web paneli, topluluk ve akış, canlı takip, Beni merak et, etkinlikler",
                    "İnternetsiz de çalışır; değişiklikler bağlantı gelince gider",
                    "Yerelden hesaba geçince telefondaki kayıtların hesabına aktarılır"
                )
            )
            // Points to where the mode is changed; this page only displays the mode and never
            // switches it.
            Text("Modu Menü › Hesap ve senkron'dan istediğin zaman değiştirebilirsin.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)

            Text("Neler yapabilir?", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Each call gets its own remembered expanded flag, tied to its position in the loop.
            // Because FEATURES is a constant list, positions and flags stay matched across
            // recompositions.
            FEATURES.forEach { ExpandableSection(it.emoji, it.title, it.lines) }

            Text("Örnek senaryolar", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Each pair is destructured into its heading and body. The container colour is set to
            // 55 percent alpha, so these cards look lighter than the solid feature cards above.
            SCENARIOS.forEach { (category, text) ->
                Surface(shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f)) {
                    // Filling the width gives every scenario card the same width regardless of how
                    // short its text is.
                    Column(Modifier.fillMaxWidth().padding(14.dp)) {
                        Text(category, fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Text(text, color = MaterialTheme.colorScheme.onSecondaryContainer,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            Text("İpuçları", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Tips are plain text rows with no card and no interaction.
            TIPS.forEach { tip ->
                Text("💡 $tip", style = MaterialTheme.typography.bodyMedium)
            }

            Text("Gizlilik", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Picks the privacy wording from the collected mode. Only ACCOUNT gets the
            // server-backup text; every other mode gets the on-device text.
            Text(
                if (currentMode == AppMode.ACCOUNT)
                    "Hesaplı moddasın: kayıtların ve eklerin şifreli bağlantıyla kendi sunucumuza yedeklenir. " +
                    "Varsayılan olarak hiçbir kayıt başkasına görünmez (\"Sadece ben\"); paylaşımda kimin " +
                    "göreceğini sen seçersin. Canlı konum yalnızca sen başlattığında ve seçtiğin kişilere gider. " +
                    "Verilerini web panelinden indirebilir, hesabını tüm verilerle birlikte silebilirsin."
                else
                    "Yerel moddasın: tüm notların, rotaların ve eklerin yalnızca telefonunda saklanır; " +
                    "sunucuya gönderilmez.",
                style = MaterialTheme.typography.bodyMedium
            )
            // This note applies in both modes, so it is shown unconditionally, in a smaller, muted
            // style.
            Text(
                "Her iki modda da harita karoları, yer araması ve hava durumu için yalnızca ilgili konum " +
                "bilgisi bu hizmetlere iletilir. Paylaşım dosyalarında adın ve küçük profil fotoğrafın bulunur.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Same pattern as the download button: the privacy page is opened through ACTION_VIEW,
            // and any failure is silently dropped.
            TextButton(onClick = {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://nature-diary.example/gizlilik"))
                    )
                } catch (_: Exception) {}
            }) { Text("Gizlilik politikasının tam metni") }

            Text("Teşekkürler ve veri kaynakları", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // Attribution lines are built inline and rendered as muted bullet rows in list order.
            listOf(
                "© OpenStreetMap katkıcıları (ODbL)",
                "OpenFreeMap (Detaylı, Canlı, Sade katmanları)",
                "CARTO (Voyager, Dark Matter)",
                "OpenTopoMap (CC-BY-SA)",
                "Open-Meteo (hava durumu ve yükseklik, CC BY 4.0)",
                "Waymarked Trails (yürüyüş parkurları)",
                "Overpass API / OpenStreetMap (su kaynakları, barınaklar)",
                "Photon / Komoot (yer arama), OSRM (araç rotası)",
                "MapLibre Native (harita motoru)"
            ).forEach {
                Text("• $it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(8.dp))
            // Safety warning drawn in the theme's error colour so it stands apart from the muted
            // text above it.
            Text(
                "Doğada dikkatli ol: uygulama yardımcıdır, harita, pusula ve hava tahmini " +
                    "her zaman hatalı olabilir. Yanına yeterli su, şarj ve ekipman al; rotanı birine haber ver.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
            // Trailing space so the warning does not end flush against the bottom of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Card for one usage mode. When current is true, the card uses the primary container colour and
 * shows a "Şu an bu" label at the right of the title. Otherwise it uses the neutral
 * surfaceContainerHigh colour with no label. Lines are shown as bullets in the order given.
 */
@Composable
private fun ModeCard(title: String, current: Boolean, lines: List<String>) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = if (current) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take all the space the label does not need. This
                // pushes the label to the row's end and makes a long title wrap instead of
                // squeezing the label.
                Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium)
                // The label is composed only for the current card, so on the other card the title
                // spans the full row.
                if (current) Text("Şu an bu", fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium)
            }
            // Each line becomes its own bullet row with a small top gap; an empty list leaves only
            // the title row.
            lines.forEach {
                Text("• $it", style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

/**
 * Collapsible card for one feature group. Tapping anywhere on it toggles between a one-line
 * preview of the first entry and the full bulleted list. lines must not be empty, because the
 * collapsed branch reads lines.first(), which throws NoSuchElementException on an empty list.
 */
@Composable
private fun ExpandableSection(emoji: String, title: String, lines: List<String>) {
    // Starts collapsed. The flag is held with remember, so it survives recomposition but resets
    // once this section leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        // clickable is placed before padding, so the 14dp padded area is also tappable and the
        // ripple covers the whole card.
        Column(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(emoji, style = MaterialTheme.typography.titleLarge)
                // Fixed 12dp gap between the emoji and the title in the header row.
                Spacer(Modifier.width(12.dp))
                Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium)
                // The chevron only mirrors the state. Its contentDescription is null, so it is
                // treated as decorative, and the click itself is handled by the surrounding
                // column.
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
            }
            if (expanded) {
                // The expanded bullets use the same 36dp start indent as the collapsed preview, so
                // both start to the right of the emoji column rather than under it.
                Spacer(Modifier.height(6.dp))
                lines.forEach {
                    Text("• $it", style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 36.dp, top = 2.dp))
                }
            } else {
                // Collapsed preview shows only the first line, in smaller muted text and capped at
                // maxLines = 1. A long entry therefore never adds more than one preview line to a
                // closed card.
                Text(lines.first(), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 36.dp, top = 2.dp),
                    maxLines = 1)
            }
        }
    }
}
