package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.data.SettingsRepository
import com.lormevik.dogagunlugu.data.categoryWithDescendants
import com.lormevik.dogagunlugu.ui.map.MapStyleOption
import com.lormevik.dogagunlugu.ui.map.mapStyleOption
import com.lormevik.dogagunlugu.ui.screens.categoryRows

/**
 * Haritadaki notlar: konumlu olup kategori filtresinden (seçili kategoriler alt dallarıyla; boş =
 * hepsi), köken ve mevsim filtresinden geçenler.
 */
fun mapNotes(
    markers: List<MarkerEntity>,
    categories: List<CategoryEntity>,
    categoryFilter: Set<Int>,
    origin: OriginFilter,
    season: SeasonFilter,
): List<MarkerEntity> {
    val shown = categoryFilter.flatMap { categoryWithDescendants(it, categories) }.toSet()
    return markers.filter { m ->
        m.hasLocation && (categoryFilter.isEmpty() || m.categoryId in shown) &&
            origin.matches(m.authorId) && season.matches(m.timestamp)
    }
}

/** Notlardaki yazarlar, "kişiye göre" köken filtresi için (ada göre sıralı). */
fun noteAuthors(markers: List<MarkerEntity>): List<OriginFilter.Person> =
    markers.filter { it.authorId != null }.distinctBy { it.authorId }
        .map { OriginFilter.Person(it.authorId!!, it.authorName ?: "?") }.sortedBy { it.name.lowercase() }

/**
 * "Harita katmanı ve filtre": altlık harita, patika ve su/barınak üst katmanları (ayarlarda
 * saklanır) ile haritadaki notların kategori, köken ve mevsim filtresi.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LayersSheet(
    categories: List<CategoryEntity>,
    authors: List<OriginFilter.Person>,
    origin: OriginFilter,
    onOrigin: (OriginFilter) -> Unit,
    season: SeasonFilter,
    onSeason: (SeasonFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    val style by SettingsRepository.mapStyle.collectAsState()
    val trails by SettingsRepository.trailsOverlay.collectAsState()
    val pois by SettingsRepository.poiLayer.collectAsState()
    val filter by SettingsRepository.categoryFilter.collectAsState()
    val current = mapStyleOption(style)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Harita katmanı ve filtre", style = MaterialTheme.typography.titleLarge)
            Heading("Altlık harita")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MapStyleOption.entries.forEach { o ->
                    FilterChip(selected = current == o, onClick = { SettingsRepository.setMapStyle(o.name) }, label = { Text(o.title) })
                }
            }
            Heading("Üst katmanlar")
            LayerToggle("Yürüyüş parkurları", trails, SettingsRepository::setTrailsOverlay)
            LayerToggle("Su kaynakları ve barınaklar", pois, SettingsRepository::setPoiLayer)
            Heading("Kategori")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = filter.isEmpty(), onClick = { SettingsRepository.setCategoryFilter(emptySet()) }, label = { Text("Tümü") })
                categoryRows(categories).forEach { r ->
                    val id = r.category.id
                    FilterChip(
                        selected = id in filter,
                        onClick = { SettingsRepository.setCategoryFilter(if (id in filter) filter - id else filter + id) },
                        label = { Text("${r.category.icon} ${r.category.name}") },
                    )
                }
            }
            Heading("Kimin notları")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf(OriginFilter.All to "Hepsi", OriginFilter.Mine to "Benim", OriginFilter.Imported to "İçe aktarılan") +
                    authors.map { it to it.name }).forEach { (f, title) ->
                    FilterChip(selected = origin.key == f.key, onClick = { onOrigin(f) }, label = { Text(title) })
                }
            }
            Heading("Mevsim hafızası (${SeasonFilter.seasonName()})")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SeasonFilter.entries.forEach { f ->
                    FilterChip(selected = season == f, onClick = { onSeason(f) }, label = { Text(f.title) })
                }
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(
        text,
        Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun LayerToggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
