package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.RouteEntity
import com.lormevik.dogagunlugu.data.isPlanned
import com.lormevik.dogagunlugu.utils.Geo
import java.util.Calendar

private val MONTHS = arrayOf("Oca", "Şub", "Mar", "Nis", "May", "Haz", "Tem", "Ağu", "Eyl", "Eki", "Kas", "Ara")

/**
 * "İstatistikler": kaydedilen rotaların toplamları (mesafe, süre, tırmanış), son 12 ayın
 * mesafeleri, rekorlar ve not sayıları; içe aktarılan kayıtlar kişi kişi sayılır.
 */
@Composable
fun StatsPage(
    routes: List<RouteEntity>,
    notes: List<MarkerEntity>,
    onBack: () -> Unit,
    onClose: () -> Unit,
) {
    val walked = routes.filter { !it.isPlanned() && it.endTime != null }
    val distance = walked.sumOf { it.totalDistanceMeters.toDouble() }.toFloat()
    val duration = walked.sumOf { (it.endTime ?: it.startTime) - it.startTime }
    val gain = walked.sumOf { it.elevationGain.toDouble() }.toFloat()
    FullScreenPage(title = "İstatistikler", subtitle = "${walked.size} rota • ${Geo.formatDistance(distance)}", onBack = onBack, onClose = onClose) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            StatLine("Toplam mesafe", Geo.formatDistance(distance))
            StatLine("Toplam süre", Geo.formatDurationLong(duration))
            StatLine("Toplam tırmanış", "${gain.toInt()} m")
            StatLine("Kaydedilen rota", "${walked.size}")
            StatLine("Planlanan rota", "${routes.count { it.isPlanned() }}")
            StatLine("Saha notu", "${notes.count { it.hasLocation }}")
            StatLine("Kütüphane notu", "${notes.count { !it.hasLocation }}")

            Text("Son 12 ay", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
            MonthBars(walked)

            Text("Rekorlar", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
            walked.maxByOrNull { it.totalDistanceMeters }?.let { StatLine("En uzun rota", "${it.name} • ${Geo.formatDistance(it.totalDistanceMeters)}") }
            walked.maxByOrNull { it.elevationGain }?.takeIf { it.elevationGain > 0f }?.let {
                StatLine("En çok tırmanış", "${it.name} • ${it.elevationGain.toInt()} m")
            }
            walked.maxByOrNull { (it.endTime ?: it.startTime) - it.startTime }?.let {
                StatLine("En uzun süre", "${it.name} • ${Geo.formatDurationLong((it.endTime ?: it.startTime) - it.startTime)}")
            }

            // Kişi başına: kendi kayıtları ve içe aktarılanlar yazarına göre.
            val people = (routes.map { it.authorId to it.authorName } + notes.map { it.authorId to it.authorName })
                .groupingBy { it.first }.eachCount()
            if (people.size > 1) {
                Text("Kişi başına", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
                people.entries.sortedByDescending { it.value }.forEach { (id, n) ->
                    val name = if (id == null) "Ben" else (routes.firstOrNull { it.authorId == id }?.authorName
                        ?: notes.firstOrNull { it.authorId == id }?.authorName ?: "?")
                    StatLine("👤 $name", "$n kayıt")
                }
            }
        }
    }
}

@Composable
private fun StatLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleSmall)
    }
}

/** Bu ay dahil son 12 ayın kaydedilen mesafesi, çubuk olarak. */
@Composable
private fun MonthBars(routes: List<RouteEntity>) {
    val now = Calendar.getInstance()
    val months = (11 downTo 0).map { back ->
        (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -back) }
    }
    val km = months.map { m ->
        routes.filter {
            val c = Calendar.getInstance().apply { timeInMillis = it.startTime }
            c.get(Calendar.YEAR) == m.get(Calendar.YEAR) && c.get(Calendar.MONTH) == m.get(Calendar.MONTH)
        }.sumOf { it.totalDistanceMeters.toDouble() }.toFloat() / 1000f
    }
    val top = km.maxOrNull()?.takeIf { it > 0f } ?: 1f
    Row(Modifier.fillMaxWidth().height(110.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
        months.forEachIndexed { i, m ->
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                Box(
                    Modifier.fillMaxWidth().fillMaxHeight(0.8f * km[i] / top + 0.01f)
                        .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp)).background(MaterialTheme.colorScheme.primary)
                )
                Text(MONTHS[m.get(Calendar.MONTH)], style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
    }
}
