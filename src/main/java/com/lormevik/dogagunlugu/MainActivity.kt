/*
 * Sets up the app's main screen and decides which top-level screen to show. On creation it
 * initialises MapLibre and the settings and account stores, reads any stored crash record, and may
 * restart route tracking. It then handles the launch intent for shared files, shortcuts and a
 * notification "dg_open" extra, which onNewIntent repeats for intents arriving while open. The
 * composed UI shows the profile screen, then mode choice, then the map, with a crash dialog on top
 * when needed.
 */
package com.lormevik.dogagunlugu

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lormevik.dogagunlugu.backup.IncomingFiles
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.services.TrackingService
import com.lormevik.dogagunlugu.sync.AccountStore
import com.lormevik.dogagunlugu.ui.components.CrashDialog
import com.lormevik.dogagunlugu.ui.screens.MapScreen
import com.lormevik.dogagunlugu.ui.screens.ProfileScreen
import com.lormevik.dogagunlugu.ui.theme.DogaGunluguTheme
import com.lormevik.dogagunlugu.widget.QuickActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Initialize MapLibre
        MapLibre.getInstance(this)
        
        // İlk kurulum — kalıcı adı/ayarları yükle
        SettingsRepository.init(this)
        AccountStore.init(this)
        // Read once before setContent, so the crash dialog's initial state comes only from this
        // value.
        val lastCrash = SettingsRepository.consumeCrash()

        // Eğer bir rota kaydediyorsa ve servis öldürüldüyse otomatik devam et
        resumeTrackingIfNeeded()

        // A null bundle means a fresh start, not a recreation such as rotation, so the same launch
        // intent is not handled twice.
        if (savedInstanceState == null) {
            IncomingFiles.handleIntent(intent)
            // App shortcut ile açıldıysa ilgili akışı başlat (yalnız soğuk başlatma)
            QuickActions.handleIntent(intent)
            // Bildirimden açılış: istenen akışı CloudNav'a ilet
            intent?.getStringExtra("dg_open")
                ?.let { com.lormevik.dogagunlugu.ui.cloud.CloudNav.request.value = it }
        }

        setContent {
            DogaGunluguTheme {
                val userName by SettingsRepository.userName.collectAsState()
                // remember keeps the parsed report across recompositions until the dialog's onDone
                // sets it to null; a null lastCrash shows no dialog.
                var crashReport by remember {
                    mutableStateOf(lastCrash?.let { com.lormevik.dogagunlugu.utils.CrashLog.parse(it) })
                }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val appMode by AccountStore.mode.collectAsState()
                    // Order matters: a missing name always wins, then an UNSET mode, otherwise the
                    // map. The callbacks are empty because the screen changes when userName or
                    // mode emit new values.
                    when {
                        userName == null ->
                            ProfileScreen(onComplete = { /* isimle geçilir */ })
                        // Mod seçimi onboarding'den sonra, harita öncesi
                        appMode == com.lormevik.dogagunlugu.sync.AppMode.UNSET ->
                            com.lormevik.dogagunlugu.ui.cloud.ModeChoiceScreen(onContinue = { })
                        else ->
                            MapScreen()
                    }
                }

                crashReport?.let { report ->
                    CrashDialog(
                        report = report,
                        onDone = {
                            crashReport = null
                        }
                    )
                }
            }
        }
    }

    // Uygulama açıkken gelen share intent — onCreate'deki gibi paylaş-dosya akışını uygula.
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later getIntent calls see this one rather than
        // the launch intent.
        setIntent(intent)
        IncomingFiles.handleIntent(intent)
        QuickActions.handleIntent(intent)
        // Açıkken bildirime basılırsa paneli ilgili akışla aç
        intent.getStringExtra("dg_open")
            ?.let { com.lormevik.dogagunlugu.ui.cloud.CloudNav.request.value = it }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Odak geri gelince sistem çubuklarını yeniden gizle (tema çubuk rengini de tazele)
        if (hasFocus && SettingsRepository.fullscreen.value) {
            // Masks uiMode down to its night bits; true only when the system reports night mode.
            val night = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            // SYSTEM follows the night flag, while LIGHT and DARK force the bar style regardless
            // of system mode.
            val darkBars = when (SettingsRepository.themeMode.value) {
                com.lormevik.dogagunlugu.data.ThemeMode.SYSTEM -> night
                com.lormevik.dogagunlugu.data.ThemeMode.LIGHT -> false
                com.lormevik.dogagunlugu.data.ThemeMode.DARK -> true
            }
            // Runs only on regaining focus with fullscreen enabled.
            com.lormevik.dogagunlugu.ui.components.applySystemBars(window, window.decorView, darkBars, true)
        }
    }

    /** Aktif rota varsa ama servis çalışmıyorsa (işletim öldürdü vb.) servisi yeniden başlat. */
    private fun resumeTrackingIfNeeded() {
        lifecycleScope.launch {
            // The database query runs on the IO dispatcher; any exception is treated as no active
            // route, so tracking is not resumed.
            val active = withContext(Dispatchers.IO) {
                try {
                    (application as DogaGunluguApp).database.mapDao().getActiveRoute()
                } catch (_: Exception) {
                    null
                }
            }
            // Restarts only when a route is active and the service is not already running, which
            // avoids a second start.
            if (active != null && !TrackingService.isRunning()) {
                // Konum izni yoksa foreground servis başlatma
                val hasLocation = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                // Without fine location permission the route stays active but the service is not
                // restarted.
                if (hasLocation) {
                    // Any failure while resuming is swallowed, so startup continues without
                    // tracking.
                    try {
                        TrackingService.resume(this@MainActivity)
                    } catch (_: Exception) { }
                }
            }
        }
    }
}
