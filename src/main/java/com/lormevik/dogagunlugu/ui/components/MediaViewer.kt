/*
 * Routes a tapped attachment and shows images and videos in a full-screen swipe pager.
 * openAttachment hands any entry of kind OTHER to an external app. Otherwise it passes the
 * image/video subset and a remapped start position to the openViewer callback. MediaViewerDialog
 * holds the current index, a shared horizontal drag offset (dragX), the page width and a zoomed
 * flag, and draws up to three pages translated by those values. A drag or an arrow press ends in
 * settle, which animates dragX and then moves index. ZoomableImage reports its zoom state back so
 * page swipes stop while an image is enlarged, and clampOffset bounds its panning.
 */
package com.lormevik.dogagunlugu.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lormevik.dogagunlugu.data.MediaKind
import com.lormevik.dogagunlugu.data.MediaStorage
import com.lormevik.dogagunlugu.utils.ExternalApps
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Tıklanan eki açar: resim/video sağa-sola kaydırılıp büyütülebilen bir önizleme,
 * diğer dosya türleri (PDF vb.) sistem/yüklü uygulamalarla açılır.
 */
fun openAttachment(
    context: Context,
    entries: List<String>,
    index: Int,
    openViewer: (entries: List<String>, start: Int) -> Unit
) {
    // An index outside the list does nothing and shows no message.
    val ref = entries.getOrNull(index) ?: return
    // Files of kind OTHER never reach the viewer; when the reference cannot be resolved to a file,
    // only a toast is shown.
    if (MediaStorage.kind(ref) == MediaKind.OTHER) {
        val file = MediaStorage.resolve(context, ref)
        if (file == null) {
            Toast.makeText(context, "Dosya bulunamadı", Toast.LENGTH_SHORT).show()
        } else {
            ExternalApps.openFile(context, file, MediaStorage.mimeType(ref))
        }
        return
    }
    // The viewer only gets image and video entries, so the start position is recomputed inside the
    // filtered list; for example [a.jpg, b.pdf, c.mp4] with index 2 gives viewable [a.jpg, c.mp4]
    // and start 1. indexOf returns the first match, so a duplicated reference opens at its first
    // copy.
    val viewable = entries.filter { MediaStorage.kind(it) != MediaKind.OTHER }
    openViewer(viewable, viewable.indexOf(ref).coerceAtLeast(0))
}

/** Resim/video önizleyicisi — sola/sağa kaydır, çift dokunuşla yaklaş, İndir ile dışa aktar. */
@Composable
fun MediaViewerDialog(
    entries: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit
) {
    // With an empty list nothing is drawn, and onDismiss is called from an effect rather than
    // directly during composition.
    if (entries.isEmpty()) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saveToDevice = rememberSaveToDevice()
    // The start is clamped into range, so startIndex 5 with 3 entries opens at 2; since remember
    // has no key, later startIndex changes are ignored while this dialog stays composed.
    var index by remember { mutableIntStateOf(startIndex.coerceIn(0, entries.size - 1)) }
    // Yakınlaşmışken diyalog kaymasın diye yatay kaydırma yok sayılır.
    var zoomed by remember { mutableStateOf(false) }
    // Üst çubuğu göster/gizle (resmin kendisine dokunuş).
    var showUi by remember { mutableStateOf(true) }
    // Sayfa genişliği ve sürükleme kayması; komşu sayfalar birlikte kaydırılır.
    var widthPx by remember { mutableFloatStateOf(1f) }
    // Pixel offset added to every page; negative moves content left toward the next page, and it
    // is kept within plus or minus widthPx.
    var dragX by remember { mutableFloatStateOf(0f) }
    // Set while a settle animation runs, so a second settle request (double arrow press,
    // overlapping drag end) is dropped instead of changing index twice.
    var settling by remember { mutableStateOf(false) }
    // toward -1 means go to the next page, +1 to the previous, 0 to snap back; at either end of
    // the list the target becomes 0. index changes only after the animation, and dragX is reset in
    // the same step so positions stay continuous: with w=1000 and index 2, page 3 sits at
    // 1000-1000=0 when the animation ends, and after index=3, dragX=0 it is still at 0.
    fun settle(toward: Int) {
        if (settling) return
        settling = true
        scope.launch {
            // Width is read once, so a resize during the 220 ms animation does not change its
            // target.
            val w = widthPx
            val target = when {
                toward < 0 && index < entries.size - 1 -> -w
                toward > 0 && index > 0 -> w
                else -> 0f
            }
            animate(dragX, target, animationSpec = tween(220)) { v, _ -> dragX = v }
            if (target < 0f) index += 1
            if (target > 0f) index -= 1
            dragX = 0f
            settling = false
        }
    }
    // The newly current page starts unzoomed as far as swiping is concerned; without this, an
    // arrow press while zoomed would leave page swipes blocked.
    LaunchedEffect(index) { zoomed = false }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged { widthPx = it.width.toFloat().coerceAtLeast(1f) }
                .pointerInput(zoomed, entries.size) {
                    // dx is the total horizontal movement of the current drag, separate from
                    // dragX; accepted turns true once it exceeds 8 px, and movement before that
                    // does not move the pages.
                    var dx = 0f
                    var accepted = false
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f; accepted = false },
                        onDragCancel = { settle(toward = 0) },
                        onDragEnd = {
                            val toward = when {
                                // The 25 px threshold is measured on dx, so dx=-40 goes to the
                                // next page while dx=-20 snaps back; a drag that was never
                                // accepted, or any drag while zoomed, always snaps back.
                                dx < -25f -> -1
                                dx > 25f -> 1
                                else -> 0
                            }
                            settle(toward = if (accepted && !zoomed) toward else 0)
                        },
                        onHorizontalDrag = { _, delta ->
                            dx += delta
                            if (!accepted && abs(dx) > 8f) accepted = true
                            if (accepted && !zoomed) {
                                // The clamp keeps a page from moving more than one page width in
                                // either direction.
                                dragX = (dragX + delta).coerceIn(-widthPx, widthPx)
                            }
                        }
                    )
                }
        ) {
            // Geçerli sayfa ve komşuları; key(entries[i]) her sayfayı medya yoluna sabitler,
            // farklı resimler arasında composable tekrar kullanılmaz.
            for (i in (index - 1)..(index + 1)) {
                // At the first and last page one neighbour falls outside the list and is skipped,
                // leaving two composed pages.
                if (i !in entries.indices) continue
                // Each page's remembered state, such as ZoomableImage's scale and offset, belongs
                // to its reference, so it moves with the page when index changes.
                key(entries[i]) {
                val ref = entries[i]
                val file = MediaStorage.resolve(context, ref)
                // Page position is (i - index) * width + dragX; with width 1080, index 4 and dragX
                // -300, pages 3, 4 and 5 sit at -1380, -300 and 780.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer(translationX = (i - index) * widthPx + dragX)
                ) {
                    // Unresolvable files get a text page, videos are not played here but open in
                    // an external app on tap with the image and a play icon on top, and everything
                    // else goes to ZoomableImage, whose zoom reports only count for the current
                    // page.
                    when {
                        file == null ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("Dosya bulunamadı", color = Color.White)
                            }
                        MediaStorage.kind(ref) == MediaKind.VIDEO ->
                            Box(
                                Modifier
                                    .fillMaxSize()
                                    .clickable { ExternalApps.openFile(context, file, MediaStorage.mimeType(ref)) },
                                contentAlignment = Alignment.Center
                            ) {
                                AsyncImage(
                                    model = file,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Fit
                                )
                                Icon(
                                    Icons.Default.PlayCircle,
                                    contentDescription = "Oynat",
                                    tint = Color.White,
                                    modifier = Modifier.size(84.dp)
                                )
                            }
                        else -> ZoomableImage(
                            file = file,
                            onZoomChanged = { if (i == index) zoomed = it },
                            onTap = { showUi = !showUi }
                        )
                    }
                }
                }
            }

            // Üst çubuk (gizlenebilir: resme dokununca)
            AnimatedVisibility(
                visible = showUi,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // index is remembered without depending on entries, so it is clamped here again in
                // case a shorter list arrives.
                val ref = entries[index.coerceIn(0, entries.size - 1)]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x99000000))
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${index + 1} / ${entries.size}",
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = MediaStorage.displayName(ref),
                            color = Color(0xCCFFFFFF),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Share and open act only when the reference still resolves to a file;
                    // otherwise the tap does nothing.
                    IconButton(onClick = {
                        MediaStorage.resolve(context, ref)?.let {
                            ExternalApps.shareFile(context, it, MediaStorage.mimeType(ref))
                        }
                    }) { Icon(Icons.Default.Share, contentDescription = null, tint = Color.White) }
                    // Saves only the entry currently shown.
                    IconButton(onClick = { saveToDevice(listOf(ref)) }) {
                        Icon(Icons.Default.Download, contentDescription = null, tint = Color.White)
                    }
                    // The save-all button passes the whole viewer list, which holds only images
                    // and videos, and appears only when there is more than one entry.
                    if (entries.size > 1) {
                        IconButton(onClick = { saveToDevice(entries) }) {
                            Icon(Icons.Default.DoneAll, contentDescription = null, tint = Color.White)
                        }
                    }
                    IconButton(onClick = {
                        MediaStorage.resolve(context, ref)?.let {
                            ExternalApps.openFile(context, it, MediaStorage.mimeType(ref))
                        }
                    }) { Icon(Icons.Default.FolderOpen, contentDescription = null, tint = Color.White) }
                    Spacer(Modifier.width(4.dp))
                }
            }

            // Gezinti okları (yalnızca üst çubuk açıkken)
            if (showUi && entries.size > 1) {
                // The back arrow uses toward=1 because going to the previous page slides the
                // content right, matching a rightward drag.
                if (index > 0) {
                    IconButton(
                        onClick = { settle(toward = 1) },
                        modifier = Modifier.align(Alignment.CenterStart).padding(8.dp)
                            .background(Color(0x66000000), CircleShape)
                    ) { Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color.White) }
                }
                if (index < entries.size - 1) {
                    IconButton(
                        onClick = { settle(toward = -1) },
                        modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp)
                            .background(Color(0x66000000), CircleShape)
                    ) { Icon(Icons.Default.ArrowForward, contentDescription = null, tint = Color.White) }
                }
            }
        }
    }
}

/** Tek resim: çift dokunuşla yaklaş/uzaklaş, yakınlaşmışken sürükle. */
@Composable
private fun ZoomableImage(
    file: File,
    onZoomChanged: (Boolean) -> Unit,
    onTap: () -> Unit
) {
    val context = LocalContext.current
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // The request is rebuilt only when the file changes, and it loads at a 4096 target size rather
    // than the on-screen box size, giving more pixels to show when the image is scaled up.
    val request = remember(file) {
        ImageRequest.Builder(context).data(file).size(4096).build()
    }
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { size = it }
            .pointerInput(Unit) {
                detectTapGestures(
                    onDoubleTap = { tap ->
                        if (scale > 1.05f) {
                            scale = 1f
                            offset = Offset.Zero
                            onZoomChanged(false)
                        } else {
                            val newScale = 2.5f
                            val center = Offset(size.width / 2f, size.height / 2f)
                            // The offset keeps the tapped point under the finger, since the layer
                            // scales about the centre. For a 1000x2000 box, a tap at (200,1000)
                            // gives (300,0)*1.5=(450,0), within the 750 limit. The point then maps
                            // to 500+(200-500)*2.5+450=200.
                            offset = clampOffset(size, (center - tap) * (newScale - 1f), newScale)
                            scale = newScale
                            onZoomChanged(true)
                        }
                    },
                    onTap = { onTap() }
                )
            }
            .pointerInput(onZoomChanged) {
                // Runs beside the tap detector and handles pinch zoom and panning for every
                // gesture.
                awaitEachGesture {
                    // Touches already consumed by the tap detector are still accepted, so both
                    // handlers see the same gesture.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoomDelta = event.calculateZoom()
                        val panDelta = event.calculatePan()
                        // Pinch zoom is limited to between 1x and 6x.
                        val nextScale = (scale * zoomDelta).coerceIn(1f, 6f)
                        val scaleChanged = nextScale != scale
                        scale = nextScale
                        // Zoom 1'e inmişken dokunuş devralınmaz; kaydırma sayfa geçişine kalır.
                        val acceptPan = nextScale > 1.02f && (zoomDelta != 1f || panDelta != Offset.Zero)
                        // Panning is applied only while scale is above 1.02, so at normal size a
                        // one-finger drag leaves offset alone and the dialog's page swipe handles
                        // it.
                        offset = if (acceptPan) {
                            clampOffset(size, offset + panDelta, nextScale)
                        } else {
                            offset
                        }
                        // Moved pointer changes are consumed only on frames where the scale
                        // changed, so a pinch is not also read as a page swipe; plain panning
                        // while zoomed is not consumed, and the parent's zoomed flag is what keeps
                        // it from moving the pages.
                        if (scaleChanged && scale > 1.02f) {
                            onZoomChanged(true)
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        } else if (nextScale <= 1.02f && scaleChanged) {
                            scale = 1f
                            offset = Offset.Zero
                            onZoomChanged(false)
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
        contentAlignment = Alignment.Center
    ) {
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offset.x,
                    translationY = offset.y
                ),
            contentScale = ContentScale.Fit
        )
    }
}

/** Yakınlaşmış görüntünün ekran dışına taşmasını sınırlar (çerçeveyi boşalmadan tutar). */
internal fun clampOffset(size: IntSize, offset: Offset, scale: Float): Offset {
    // When the layer is scaled by s about its centre, it extends size*(s-1)/2 beyond each edge;
    // width 1000 at scale 2.5 allows -750 to 750, and at scale 1 the limit is 0, which forces the
    // offset to zero.
    val maxX = size.width * (scale - 1) / 2f
    val maxY = size.height * (scale - 1) / 2f
    return Offset(
        offset.x.coerceIn(-maxX, maxX),
        offset.y.coerceIn(-maxY, maxY)
    )
}
