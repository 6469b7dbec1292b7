/*
 * Holds seven composable lambdas, each drawing one default Material icon tinted white with a
 * Turkish accessibility label for a media viewer action. Each lambda is created once as a property
 * of this object, so callers that pass it as a content slot hand over the same instance on every
 * recomposition. Callers choose which lambda to place in a button and supply the action
 * themselves.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Medya görüntüleyicide tekrar kullanılan sabit beyaz ikon içerikleri
internal object ComposableSingletonsMediaViewerKt {

    /**
     * The tint is fixed to white instead of the Icon default, which follows the surrounding
     * content colour, so these icons stay white whatever colour scheme applies.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Geri",
            tint = Color.White,
        )
    }

    /**
     * The left and right chevrons form the previous and next pair, separate from the back arrow
     * above.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronLeft,
            contentDescription = "Önceki",
            tint = Color.White,
        )
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = "Sonraki",
            tint = Color.White,
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Paylaş",
            tint = Color.White,
        )
    }

    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Telefona kaydet",
            tint = Color.White,
        )
    }

    /**
     * The offline-download glyph keeps save-all visually distinct from the single-item save icon.
     */
    internal val saveAllIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DownloadForOffline,
            contentDescription = "Tümünü kaydet",
            tint = Color.White,
        )
    }

    internal val openWithIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInNew,
            contentDescription = "Birlikte aç",
            tint = Color.White,
        )
    }
}
