/*
 * Wraps a page in a Scaffold whose TopAppBar holds a back arrow, the title with an optional
 * subtitle, and a close button. Both the back arrow and the system back route to onBack. While the
 * page is in composition, its title is passed to CrashLog.screen, and the effect's cleanup comes
 * from FullScreenPageDisposable.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.lormevik.dogagunlugu.utils.CrashLog

/**
 * Tam ekran sayfa: üstte geri oku, başlık (+ isteğe bağlı alt başlık) ve kapat düğmesi; altında
 * içerik. Sistem geri tuşu da onBack'i çağırır. Açık sayfanın adı hata raporları için CrashLog'a
 * yazılır, sayfa kapanınca silinir.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullScreenPage(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The effect is keyed by title only. A title change disposes the old effect and reports the
    // new title, while subtitle changes (where pages put their counts) do not.
    DisposableEffect(title) {
        // The title is reported each time the effect starts, both on entering composition and
        // after a title change.
        CrashLog.screen(title)
        // Returns the DisposableEffectResult whose cleanup runs when the page leaves composition
        // or the title changes.
        FullScreenPageDisposable(title)
    }
    // While this page is composed, the system back goes to onBack. Close has no matching gesture.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (subtitle != null) {
                            Text(
                                subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri") }
                },
                actions = {
                    IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Kapat") }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .padding(padding)
                .fillMaxSize()
        ) {
            // The Box applies the Scaffold's inner padding, so the content starts below the top
            // bar.
            content()
        }
    }
}
