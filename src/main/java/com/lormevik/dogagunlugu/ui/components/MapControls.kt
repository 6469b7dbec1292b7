/*
 * Draws the map screen's Compose controls: a right-edge column of small action buttons, a card
 * shown while a route is being recorded, a navigation card, and a compass button. The caller
 * passes in all app state (follow state, map bearing, the route row, distances) and the callbacks.
 * These composables keep only local UI state: the open tool menu, a once-per-second clock and
 * animations. MapActionColumn embeds CompassButton, so the compass uses the same bearing and
 * follow state as the location button. The cards recompute elapsed time, progress and minute
 * estimates from their inputs on every recomposition.
 */
package com.lormevik.dogagunlugu.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.utils.Geo
import kotlinx.coroutines.delay

/*
 * Harita kontrol tuşları ve harita üzerindeki kayıt/navigasyon kartları.
 */

/**
 * Sağ kenarda hızlı not, pusula, (isteğe bağlı) hava durumu ve araç menüsü, katmanlar ve
 * konumuma odaklan tuşlarını tutan sütun. Tuşlar küçük FAB biçimindedir.
 */
@Composable
fun MapActionColumn(
    followState: FollowState,
    bearing: Float,
    onCompass: () -> Unit,
    onLayers: () -> Unit,
    onQuickNote: () -> Unit,
    onMyLocation: () -> Unit,
    modifier: Modifier = Modifier,
    weatherOn: Boolean = false,
    onWeather: (() -> Unit)? = null,
    onTool: ((ToolAction) -> Unit)? = null, // Verilirse araç menüsü tuşu gösterilir
) {
    // Children stack top to bottom in source order with 12 dp gaps: quick note, compass, optional
    // weather, optional tool menu, layers, my location. Alignment.End keeps the buttons flush with
    // the right edge even when the column's width is set by something wider, such as an open
    // dropdown.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.End
    ) {
        // Hızlı not
        val qSrc = remember { MutableInteractionSource() }
        // The same qSrc instance goes to both pressScale and the button. The button reports its
        // presses into that source, so the modifier reacts to exactly those presses. Every button
        // below follows this pairing with its own source.
        SmallFloatingActionButton(
            onClick = onQuickNote,
            modifier = Modifier.pressScale(qSrc), containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary, interactionSource = qSrc
        ) { Icon(Icons.Filled.EditNote, contentDescription = null) }

        // Pusula tuşu
        CompassButton(bearing, followState == FollowState.COMPASS, onCompass)

        // Hava durumu katmanı tuşu
        if (onWeather != null) {
            // This is remembered inside the if, so it exists only while onWeather is non-null. It
            // is created afresh if the button leaves and re-enters the composition.
            val wSrc = remember { MutableInteractionSource() }
            // Colours switch on weatherOn alone. The button does not toggle anything itself; the
            // caller must flip weatherOn after onWeather fires, or the highlight never changes.
            SmallFloatingActionButton(
                onClick = onWeather,
                modifier = Modifier.pressScale(wSrc), containerColor =
                    if (weatherOn) MaterialTheme.colorScheme.tertiaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = if (weatherOn) MaterialTheme.colorScheme.onTertiaryContainer else MaterialTheme.colorScheme.onSurface,
                interactionSource = wSrc
            ) {
                // The content description describes the action a tap will take, so it changes text
                // with weatherOn.
                Icon(
                    Icons.Filled.Cloud,
                    contentDescription = if (weatherOn) "Hava katmanını kapat" else "Haritada hava durumu"
                )
            }
        }

        // Araç menüsü tuşu; seçilen araç onTool ile bildirilir
        if (onTool != null) {
            // Open/closed state of the tool dropdown. It lives only inside this branch, so it
            // resets to closed whenever onTool goes from null to non-null.
            var toolMenu by remember { mutableStateOf(false) }
            // The Box wraps both the button and the menu, so the DropdownMenu is positioned
            // against the button rather than the whole column.
            Box(contentAlignment = Alignment.TopStart) {
                val tSrc = remember { MutableInteractionSource() }
                SmallFloatingActionButton(
                    onClick = { toolMenu = true },
                    modifier = Modifier.pressScale(tSrc), containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface, interactionSource = tSrc
                ) { Icon(Icons.Filled.TravelExplore, contentDescription = null) }
                // Tapping outside or pressing back calls onDismissRequest. That only clears
                // toolMenu and sends no tool to the caller.
                DropdownMenu(expanded = toolMenu, onDismissRequest = { toolMenu = false }) {
                    // One menu item is built for every ToolAction entry, in declaration order.
                    // Adding an entry to the enum adds a menu item here without any other change.
                    ToolAction.entries.forEach { a ->
                        DropdownMenuItem(
                            text = { Text(a.emoji + "  " + a.title) },
                            onClick = { toolMenu = false; onTool(a) })
                    }
                }
            }
        }

        // Katman yönetimi tuşu
        val lSrc = remember { MutableInteractionSource() }
        // Layers button; it always uses neutral colours because there is no layer state passed in
        // to reflect.
        SmallFloatingActionButton(
            onClick = onLayers,
            modifier = Modifier.pressScale(lSrc), containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            contentColor = MaterialTheme.colorScheme.onSurface, interactionSource = lSrc
        ) { Icon(Icons.Filled.Layers, contentDescription = null) }

        // Konumuma odaklan; simge ve renkler takip durumuna göre değişir
        val fSrc = remember { MutableInteractionSource() }
        // Both FOLLOW and COMPASS count as active and get the secondary container colours; only
        // NONE uses the neutral surface colours.
        SmallFloatingActionButton(
            onClick = onMyLocation,
            modifier = Modifier.pressScale(fSrc),
            containerColor = if (followState == FollowState.NONE) MaterialTheme.colorScheme.surfaceContainerHigh
            else MaterialTheme.colorScheme.secondaryContainer,
            contentColor = if (followState == FollowState.NONE) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSecondaryContainer,
            interactionSource = fSrc
        ) {
            // The when covers all three FollowState values with no else branch. Adding a new value
            // to the enum will stop this from compiling until an icon is chosen for it.
            Icon(
                when (followState) {
                    FollowState.NONE -> Icons.Filled.MyLocation
                    FollowState.FOLLOW -> Icons.Filled.GpsFixed
                    FollowState.COMPASS -> Icons.Filled.Explore
                },
                contentDescription = "Konumuma odakla"
            )
        }
    }
}

/**
 * Kayıt sürerken gösterilen kart: rota adı, [RouteEntity.startTime]'dan bu yana geçen süre
 * (saniyede bir güncellenir), mesafe ve tırmanış; isteğe bağlı dönüş, hava ve gün batımı
 * satırları, geri dönüş ve durdurma tuşları.
 */
@Composable
fun RecordingCard(
    route: RouteEntity,
    onClick: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    sunsetText: String? = null,   // Gün batımı bilgisi
    weatherText: String? = null,  // Hava durumu özeti
    returnText: String? = null,   // Geri dönüş bilgisi
    returnUrgent: Boolean = false, // Dönüş satırını vurgular
    onBacktrack: (() -> Unit)? = null, // Verilirse geri dönüş tuşu gösterilir
) {
    // Local clock used only for the elapsed-time text. route.startTime is subtracted from this
    // value, so startTime must be epoch milliseconds from the same clock.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on route.id, so a different route restarts the loop. Leaving the composition cancels
    // the coroutine, which ends the otherwise endless while(true). Each write to now triggers a
    // recomposition about once per second.
    LaunchedEffect(route.id) { while (true) { now = System.currentTimeMillis(); delay(1000) } }

    // Nabız atan küçük kırmızı kayıt ışığı
    val pulse = rememberInfiniteTransition(label = "rec")
    // Runs from 0.35 to 1 over 700 ms and then back, so one full pulse takes 1.4 s. The value
    // drives both the opacity and the size of the recording dot.
    val alpha by pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "recPulse"
    )

    // Because this Surface takes onClick, the whole card is clickable. The backtrack and stop
    // buttons inside it consume their own taps, so those taps do not also fire onClick.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
        // The right padding is only 6 dp because the stop button sits at that edge and brings its
        // own inner padding.
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The scale is alpha × 0.2 + 0.8. At alpha 0.35 that gives 0.87, and at alpha 1 it
            // gives 1.0, so the dot grows slightly as it brightens. The 12 dp layout size never
            // changes, so the pulse does not shift the text beside it.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .graphicsLayer(scaleX = alpha * 0.2f + 0.8f, scaleY = alpha * 0.2f + 0.8f, alpha = alpha)
                    .background(Color(0xFFE53935), CircleShape)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the dot and the buttons.
            // This keeps the stop button on screen even when the route name is long.
            Column(Modifier.weight(1f)) {
                // One line only, cut off with an ellipsis, so a long name cannot push the stats
                // line down.
                Text(
                    route.name,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // For example, if the card recomposes 65,000 ms after route.startTime, the
                // difference 65000 is passed to Geo.formatDuration.
                val elapsed = Geo.formatDuration(now - route.startTime)
                // The climb is truncated with toInt(), not rounded, so an elevation gain of 12.9
                // shows as ↑12 m.
                Text(
                    "$elapsed  •  ${Geo.formatDistance(route.totalDistanceMeters)}  •  ↑${route.elevationGain.toInt()} m",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // İsteğe bağlı bilgi satırları: dönüş, hava, gün batımı
                if (returnText != null) {
                    // When returnUrgent is set, the return line switches to the error colour and
                    // bold weight. When it is not set, it matches the muted route-name colour.
                    Text(
                        returnText,
                        style = MaterialTheme.typography.labelSmall,
                        color = if (returnUrgent) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (returnUrgent) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1
                    )
                }
                if (weatherText != null) {
                    Text(
                        weatherText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1
                    )
                }
                // Unlike the return and weather lines, this one has no maxLines, so a long sunset
                // text wraps onto more lines.
                if (sunsetText != null) {
                    Text(
                        sunsetText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }
            // Geri dönüş tuşu
            if (onBacktrack != null) {
                // Shown only when a backtrack callback is supplied, and always placed just before
                // the stop button.
                IconButton(onClick = onBacktrack) {
                    Icon(Icons.Filled.Navigation, contentDescription = "Başlangıca dön")
                }
            }
            // The error-container colours mark this button as the one that ends the recording.
            FilledTonalButton(
                onClick = onStop,
                colors = androidx.compose.material3.ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                )
            ) {
                Icon(Icons.Filled.Stop, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Durdur")
            }
        }
    }
}

/**
 * Hedefe kalan mesafeyi, yön/süre tahminini (ya da verilmişse [title]) ve başlangıç
 * mesafesine göre ilerlemeyi gösteren navigasyon kartı; takip ve kapatma tuşları içerir.
 */
@Composable
fun NavigationCard(
    distanceMeters: Float,
    startDistance: Float,
    bearingText: String,
    isCar: Boolean,
    following: Boolean,
    title: String? = null, // Verilirse yön/süre satırı yerine gösterilir
    onFollow: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Başlangıç mesafesine göre ilerleme oranı
    val progress = if (startDistance > 0f) (1f - distanceMeters / startDistance).coerceIn(0f, 1f) else 0f
    // For example, with startDistance 1000 and distanceMeters 250, progress is 1 − 0.25 = 0.75. If
    // the user moves farther away than the starting distance, the negative result is clamped to 0.
    // A zero or negative start distance also gives 0, which avoids dividing by zero. The animation
    // eases the bar toward each new value instead of jumping.
    val animProgress by animateFloatAsState(targetValue = progress, label = "navProgress")

    // Kaba süre tahmini: araç ≈50 km/sa (≈833 m/dk), yürüyüş ≈4,2 km/sa (≈70 m/dk)
    val speedMPerMin = if (isCar) 833f else 70f
    // Minutes are truncated, with a floor of 1 when more than 20 m remain. Walking 1500 m gives
    // 1500/70 ≈ 21.4, shown as 21. Driving 1500 m gives ≈ 1.8, shown as 1. At 50 m, 0 is raised to
    // 1; at 15 m it stays 0. This is still worked out when title is given, even though it is then
    // not shown.
    val estMinutes = (distanceMeters / speedMPerMin).toInt().coerceAtLeast(if (distanceMeters > 20) 1 else 0)

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp
    ) {
        // Top row holds the icon, the text and the two buttons; below it is a spacer and the
        // progress bar.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Solda ulaşım türü simgesi
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape)
                        .background(if (isCar) Color(0xFF7B1FA2) else MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is always white, and both circle colours are chosen to contrast
                    // with it.
                    Icon(
                        if (isCar) Icons.Filled.DirectionsCar else Icons.Filled.DirectionsWalk,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        Geo.formatDistance(distanceMeters),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // A non-null title replaces the entire line, including the bearing and the
                    // minute estimate. When title is null, the walking case says the estimate is a
                    // straight-line distance.
                    val subText = title ?: "$bearingText • ~$estMinutes dk (${if (isCar) "araçla" else "yürüyerek, kuş uçuşu"})"
                    Text(
                        subText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // following only changes the button's container colour here. The card does not
                // track following itself; the caller owns it and should update it when onFollow
                // fires.
                IconButton(onClick = onFollow, colors = IconButtonDefaults.iconButtonColors(
                    containerColor = if (following) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)) {
                    Icon(Icons.Filled.GpsFixed, contentDescription = "Konuma takıl")
                }
                // Closing has no confirmation step; a single tap goes straight to onClose.
                IconButton(onClick = onClose, colors = IconButtonDefaults.iconButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Icon(Icons.Filled.Close, contentDescription = "Kaydiyeti sonlandır")
                }
            }
            Spacer(Modifier.height(12.dp))
            // Because progress is passed as a lambda, the bar reads animProgress while drawing.
            // The animation then redraws the bar without recomposing the whole card.
            LinearProgressIndicator(
                progress = { animProgress },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )
        }
    }
}

/**
 * A small floating button drawing a compass needle that is counter-rotated by the map bearing,
 * with a ring that is highlighted when compass mode is on. MapActionColumn uses it, passing
 * whether the follow state is COMPASS.
 */
@Composable
fun CompassButton(
    bearing: Float,
    compassMode: Boolean,
    onClick: () -> Unit
) {
    // Shared by pressScale and the button, the same pairing as in MapActionColumn.
    val src = remember { MutableInteractionSource() }
    // Kuzey oku kırmızı
    val northColor = Color(0xFFE53935)
    val southColor = MaterialTheme.colorScheme.onSurfaceVariant
    // The ring is drawn in primary in compass mode and in the faint outline colour otherwise. The
    // container colour changes too, so compass mode shows in two ways.
    val ringColor  = if (compassMode) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.outlineVariant

    SmallFloatingActionButton(
        onClick = onClick,
        modifier = Modifier.pressScale(src),
        containerColor = if (compassMode) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor   = MaterialTheme.colorScheme.onSurface,
        interactionSource = src
    ) {
        // İbre, harita yönü kadar ters döndürülerek kuzeyi gösterir
        Box(contentAlignment = Alignment.Center) {
            // The rotation is applied as a graphics layer, so a bearing change only rotates the
            // already drawn needle rather than rebuilding its paths. For a bearing of 90°,
            // rotationZ is −90, which turns the needle a quarter turn counter-clockwise so the red
            // tip points to the screen's left.
            Canvas(modifier = Modifier
                .size(28.dp)
                .graphicsLayer(rotationZ = -bearing)
            ) {
                // Every coordinate below is a fraction of the canvas size, so the drawing fits the
                // 28 dp box at any screen density.
                val w  = size.width
                val h  = size.height
                val cx = w / 2f
                val cy = h / 2f

                // Dış halka
                drawCircle(
                    color = ringColor,
                    radius = w / 2f - 1.dp.toPx(),
                    center = androidx.compose.ui.geometry.Offset(cx, cy),
                    style = Stroke(width = 1.5.dp.toPx())
                )

                // Kuzey oku (kırmızı)
                val northPath = androidx.compose.ui.graphics.Path().apply {
                    // The tip is at 12% of the height, and the base runs through the centre with
                    // half-width 14% of the width. On a 28-pixel canvas that gives a tip at y 3.36
                    // and base corners at x 10.08 and 17.92.
                    moveTo(cx, h * 0.12f)
                    lineTo(cx + w * 0.14f, cy)
                    lineTo(cx - w * 0.14f, cy)
                    close()
                }
                drawPath(northPath, northColor)

                // Güney oku
                val southPath = androidx.compose.ui.graphics.Path().apply {
                    // This mirrors the north triangle. The tip is at 88% of the height and it
                    // shares the same base, so the two halves meet exactly at the centre.
                    moveTo(cx, h * 0.88f)
                    lineTo(cx + w * 0.14f, cy)
                    lineTo(cx - w * 0.14f, cy)
                    close()
                }
                // The south half is drawn after the north half, but they only touch along the
                // shared base, so the drawing order does not hide either one.
                drawPath(southPath, southColor)
            }
        }
    }
}
