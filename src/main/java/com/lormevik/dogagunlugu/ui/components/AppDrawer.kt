/*
 * Builds the app's side navigation drawer: a profile header, two highlighted action rows and
 * grouped menu rows. None of the rows navigate on their own; each passes its choice to the single
 * onAction callback. AppDrawerContent gets the counts and the recording flag from its caller. It
 * reads the user name, the avatar version and the cloud sync state straight from the
 * SettingsRepository and AccountStore flows, so those parts recompose when the flows emit.
 * HeaderStat and DrawerItem are small private builders that keep the header figures and the plain
 * rows uniform in style.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.lormevik.dogagunlugu.AppInfo
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.utils.Geo

// ===================================================================
//  YAN MENÜ İÇERİĞİ (Material 3 ModalDrawerSheet)
// ===================================================================

/** Drawer içindeki bir seçeneğin tetikleyeceği aksiyon (çekmece DrawerAction.kt'deki tam listeyi kullanır). */
enum class AppDrawerAction {
    TOGGLE_RECORDING,   // Rota kaydını başlat / bitir
    FEED,               // Keşfet (kaydırarak gez)
    NOTES,              // Saha notları
    ROUTES,             // Rotalarım
    STATS,              // İstatistikler
    CATEGORIES,         // Kategoriler
    DATA_TRANSFER,      // Dışarı / içeri aktar (yerel)
    SHARE_LOCATION,     // Konumumu paylaş / acil
    LIVE,               // Beni merak et / Canlı takip
    AREAS,              // Alanlarım / alan bekçisi
    PLAN_ROUTE,         // Rota planla
    LAYERS,             // Harita katmanı ve filtre
    OFFLINE,            // Çevrimdışı haritalar
    GPS_INFO,           // GPS ve pusula bilgisi
    SETTINGS,           // Ayarlar
    ABOUT,              // Hakkında ve kullanım
    WEATHER,            // Hava durumu
    ACCOUNT,            // Hesap / bulut senkron yönetimi
    LIBRARY,            // Kütüphane
    COMMUNITY,          // Topluluk ve akış
    EVENTS,             // Etkinlikler (plan)
    FEEDBACK,           // Hata raporu / öneri
    SOS,                // Acil durum
}

/**
 * Shows one header figure as a bold value above a small label. The label uses onPrimaryContainer
 * at 75% alpha so it reads as secondary on the primaryContainer header. The caller passes the
 * modifier so that the three stats can share one row by weight.
 */
@Composable
private fun HeaderStat(value: String, label: String, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    Column(modifier = modifier) {
        Text(
            value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = c.onPrimaryContainer,
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = c.onPrimaryContainer.copy(alpha = 0.75f),
        )
    }
}

/**
 * Renders the whole drawer sheet. The caller supplies isRecording, the note, route and library
 * counts and the total distance, and it handles every tap through onAction. Apart from remembered
 * values, this composable keeps no state of its own. It shows whatever the parameters and the
 * observed flows hold at each recomposition. libraryCount defaults to 0, which still shows a "0"
 * badge.
 */
@Composable
fun AppDrawerContent(
    isRecording: Boolean,
    noteCount: Int,
    routeCount: Int,
    totalDistance: Float,
    onAction: (DrawerAction) -> Unit,
    libraryCount: Int = 0,
) {
    val c = MaterialTheme.colorScheme
    val ctx = LocalContext.current

    // Profil başlığı (kısa hesap kartı): ad + avatar + bulut senkron rozeti.
    val userName by SettingsRepository.userName.collectAsState()
    // The avatar version keys both the remembered file lookup and the image memory cache key, so
    // any new value forces a fresh avatar load.
    val avatarVer by SettingsRepository.avatarVersion.collectAsState()
    // avatarFile(ctx) is called again only when avatarVer changes. The exists() check further down
    // still runs on every recomposition.
    val avatarFile = remember(avatarVer) {
        SettingsRepository.avatarFile(ctx)
    }

    // Drawer kenardan kenara; durum çubuğu boşluğunu başlık kendisi ekler.
    val drawerInsets = WindowInsets(0, 0, 0, 0)
    // With zero window insets the sheet draws from the very top edge, so the primaryContainer
    // header colour fills the area behind the status bar. The header column and the bottom spacer
    // add the system bar padding themselves. The width is fixed at 310dp.
    ModalDrawerSheet(
        modifier = Modifier.width(310.dp),
        drawerContainerColor = c.surfaceContainerLow,
        windowInsets = drawerInsets,
    ) {
        // The column scrolls because the header plus twenty-three rows can be taller than the
        // screen. The header scrolls away with the items rather than staying pinned.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {

            // --- Başlık: uygulama kimliği + özet istatistik ---
            Surface(
                shape = RoundedCornerShape(
                    topStart = 0.dp, topEnd = 0.dp, bottomEnd = 28.dp, bottomStart = 0.dp,
                ),
                color = c.primaryContainer,
            ) {
                // statusBarsPadding sits inside the coloured Surface, so the colour extends under
                // the status bar while the avatar and texts start below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 20.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // This is a 56dp circular avatar slot on a primary background. The
                        // background shows behind the fallback icon, and the cropped image covers
                        // it completely when an avatar exists.
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(c.primary),
                            contentAlignment = Alignment.Center,
                        ) {
                            // When no avatar file exists on disk, the generic person icon is shown
                            // in onPrimary instead.
                            if (avatarFile.exists()) {
                                // Profil avatarı — disk önbelleği kapalı, değiştirince direkt yenilenir.
                                val avatarReq = ImageRequest.Builder(ctx)
                                    .data(avatarFile)
                                    .memoryCacheKey("avatar_${avatarVer}")
                                    .diskCachePolicy(CachePolicy.DISABLED)
                                    .build()
                                // Crop fills the whole circle whatever the image's aspect ratio.
                                // Because the memory key embeds avatarVer, a change from avatar_3
                                // to avatar_4 misses the cache and reads the file again instead of
                                // showing the old bitmap.
                                AsyncImage(
                                    model = avatarReq,
                                    contentDescription = "Profil",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Icon(
                                    Icons.Filled.Person,
                                    contentDescription = null,
                                    tint = c.onPrimary,
                                )
                            }
                        }
                        Spacer(Modifier.width(14.dp))
                        Column {
                            // Only a null name falls back to the default label. Long names are cut
                            // to one line with an ellipsis.
                            Text(
                                userName ?: "Doğasever",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold,
                                color = c.onPrimaryContainer,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The app name and the optional stage chip share one row, centred
                            // vertically so that the smaller chip text lines up with the name.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Doğa Günlüğü",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = c.onPrimaryContainer.copy(alpha = 0.8f),
                                )
                                // The stage chip appears only when AppInfo.isBeta is true. It
                                // shows AppInfo.STAGE on a rounded tertiary background next to the
                                // app name.
                                if (AppInfo.isBeta) {
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        AppInfo.STAGE,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = c.onTertiary,
                                        fontWeight = FontWeight.Bold,
                                        modifier = Modifier
                                            .background(c.tertiary, RoundedCornerShape(6.dp))
                                            .padding(horizontal = 6.dp, vertical = 1.dp),
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The three stats share the header width by weight 1 : 1 : 1.3. Inside the
                    // 310dp sheet minus 40dp of horizontal padding, that is about 82dp, 82dp and
                    // 106dp, which gives the formatted distance the widest column.
                    Row {
                        HeaderStat(noteCount.toString(), "not", Modifier.weight(1f))
                        HeaderStat(routeCount.toString(), "rota", Modifier.weight(1f))
                        HeaderStat(Geo.formatDistance(totalDistance), "toplam", Modifier.weight(1.3f))
                    }
                }
            }

            // The recording row below changes its label, icon and colours with isRecording. When
            // idle it shows PlayArrow on secondaryContainer; while recording it shows Stop on
            // errorContainer. Because selected is always false, only the unselected colours need
            // setting. The SOS row after it is tinted with half-alpha errorContainer and adds 6dp
            // of top padding on top of the standard item padding.
            Spacer(Modifier.height(8.dp))

            // --- Öne çıkan: rota kaydı başlat / bitir ---
            NavigationDrawerItem(
                label = {
                    Text(
                        if (isRecording) "Rota kaydını bitir" else "Rota kaydını başlat",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                selected = false,
                onClick = { onAction(DrawerAction.TOGGLE_RECORDING) },
                icon = {
                    Icon(
                        if (isRecording) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = null,
                    )
                },
                colors = NavigationDrawerItemDefaults.colors(
                    unselectedContainerColor = if (isRecording) c.errorContainer
                                               else c.secondaryContainer,
                    unselectedTextColor = if (isRecording) c.onErrorContainer
                                          else c.onSecondaryContainer,
                    unselectedIconColor = if (isRecording) c.onErrorContainer
                                          else c.onSecondaryContainer,
                ),
                modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
            )

            // --- Öne çıkan: ACİL DURUM ---
            NavigationDrawerItem(
                label = { Text("Acil durum (SOS)", fontWeight = FontWeight.SemiBold) },
                selected = false,
                onClick = { onAction(DrawerAction.SOS) },
                icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
                colors = NavigationDrawerItemDefaults.colors(
                    unselectedContainerColor = c.errorContainer.copy(alpha = 0.5f),
                    unselectedTextColor = c.onErrorContainer,
                    unselectedIconColor = c.error,
                ),
                modifier = Modifier
                    .padding(NavigationDrawerItemDefaults.ItemPadding)
                    .padding(top = 6.dp),
            )

            // --- Kayıtlarım ---
            SectionLabel("Kayıtlarım")
            // The sections below are plain rows. Each one forwards its own action to onAction, and
            // the handler decides what opens.
            DrawerItem(
                "Keşfet (kaydırarak gez)",
                Icons.Filled.ViewCarousel,
            ) { onAction(DrawerAction.FEED) }
            // Count badges are plain toString values and appear even when the count is zero; for
            // example, noteCount 0 gives a "0" badge. Only a null badge hides the slot.
            DrawerItem(
                "Saha notları",
                Icons.Filled.Bookmark,
                badge = noteCount.toString(),
            ) { onAction(DrawerAction.NOTES) }
            DrawerItem(
                "Rotalarım",
                Icons.Filled.Timeline,
                badge = routeCount.toString(),
            ) { onAction(DrawerAction.ROUTES) }
            DrawerItem(
                "Kütüphane",
                Icons.Filled.MenuBook,
                badge = libraryCount.toString(),
            ) { onAction(DrawerAction.LIBRARY) }
            // Rows without a badge argument pass null, so DrawerItem lays out no badge for them.
            DrawerItem("Kategoriler", Icons.Filled.AccountTree) {
                onAction(DrawerAction.CATEGORIES)
            }
            DrawerItem("İstatistikler", Icons.Filled.BarChart) {
                onAction(DrawerAction.STATS)
            }

            // --- Harita ve araçlar ---
            SectionLabel("Harita ve araçlar")
            // The map and tool rows carry no badge or state; the drawer's only job for them is to
            // report which action was picked.
            DrawerItem("Harita katmanı ve filtre", Icons.Filled.Layers) {
                onAction(DrawerAction.LAYERS)
            }
            DrawerItem("Çevrimdışı haritalar", Icons.Filled.Terrain) {
                onAction(DrawerAction.OFFLINE)
            }
            DrawerItem("Hava durumu", Icons.Filled.WbSunny) {
                onAction(DrawerAction.WEATHER)
            }
            DrawerItem("Rota planla", Icons.Filled.Edit) {
                onAction(DrawerAction.PLAN_ROUTE)
            }
            DrawerItem("Alanlarım / alan bekçisi", Icons.Filled.Shield) {
                onAction(DrawerAction.AREAS)
            }
            DrawerItem("Pusula ve GPS", Icons.Filled.Explore) {
                onAction(DrawerAction.GPS_INFO)
            }
            DrawerItem("Konumumu paylaş / acil", Icons.Filled.Share) {
                onAction(DrawerAction.SHARE_LOCATION)
            }

            // --- Bulut ve topluluk ---
            SectionLabel("Bulut ve topluluk")
            // Kısa kart: yalnız bulut durumu rozeti için.
            val cloudAccount by AccountStore.account.collectAsState()
            // Both account flows are collected inside the scrolling column. Any change to the
            // account or the sync status recomposes the drawer and recomputes the badge below.
            val cloudStatus by AccountStore.status.collectAsState()
            // Hesap durumu rozeti.
            val accStatusBadge = when {
                // The branch order sets the priority. A running sync hides both an error and a
                // pending count, and an error hides the pending count. For example, running=false,
                // error=null and pending=3 gives "3", while running=true with pending=3 gives ↻.
                cloudAccount == null -> null                 // giriş yok: rozet yok
                cloudStatus.running -> "↻"                   // senkronize ediliyor
                cloudStatus.error != null -> "!"             // hata var
                cloudStatus.pending > 0 -> cloudStatus.pending.toString()
                else -> "✓"                                  // güncel
            }
            // The label switches between the signed-in and the sign-up wording, but both send
            // ACCOUNT, so the handler has to cope with either state.
            DrawerItem(
                if (cloudAccount != null) "Hesap ve senkron" else "Hesap aç / giriş yap",
                Icons.Filled.Cloud,
                badge = accStatusBadge,
            ) { onAction(DrawerAction.ACCOUNT) }
            // The community, events and live tracking rows carry no badge. The live tracking row
            // reuses the Share icon of the location-sharing row above.
            DrawerItem("Topluluk ve akış", Icons.Filled.Person) {
                onAction(DrawerAction.COMMUNITY)
            }
            DrawerItem("Etkinlikler (plan)", Icons.Filled.Event) {
                onAction(DrawerAction.EVENTS)
            }
            DrawerItem("Canlı takip / Beni merak et", Icons.Filled.Share) {
                onAction(DrawerAction.LIVE)
            }

            // --- Sistem ---
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
                color = c.outlineVariant,
            )
            // The system rows follow the divider directly, with no section label of their own.
            DrawerItem("Ayarlar", Icons.Filled.Settings) {
                onAction(DrawerAction.SETTINGS)
            }
            DrawerItem("Dışarı / içeri aktar (yerel)", Icons.Filled.FileUpload) {
                onAction(DrawerAction.DATA_TRANSFER)
            }
            DrawerItem("Hata bildir / öneri", Icons.Filled.BugReport) {
                onAction(DrawerAction.FEEDBACK)
            }
            DrawerItem("Hakkında ve kullanım", Icons.Filled.Info) {
                onAction(DrawerAction.ABOUT)
            }

            // Because the sheet's insets are zero, this spacer adds the navigation bar inset plus
            // 24dp. That lets the last row scroll clear of the system bar.
            Spacer(
                Modifier
                    .navigationBarsPadding()
                    .height(24.dp),
            )
        }
    }
}

/**
 * Builds one plain menu row. selected is always false and the unselected container is transparent,
 * so the sheet's surfaceContainerLow shows behind each row instead of a filled pill. The badge
 * string becomes a composable slot only when it is non-null; a null badge passes null and nothing
 * is drawn. onClick comes last so that callers can use trailing-lambda syntax, as every row above
 * does.
 */
@Composable
private fun DrawerItem(
    label: String,
    icon: ImageVector,
    badge: String? = null,
    onClick: () -> Unit,
) {
    NavigationDrawerItem(
        label = { Text(label) },
        selected = false,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        badge = badge?.let {
            {
                // labelMedium in onSurfaceVariant keeps counts and sync symbols quieter than the
                // row label beside them.
                Text(
                    it,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
        ),
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
    )
}
