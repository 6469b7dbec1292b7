package com.lormevik.dogagunlugu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Kategori seçim listesinin bir satırı: derinliğe göre girintili simge + ad, seçiliyse vurgulu ve
 * onay işaretli.
 *
 * Composer'ı elle geçiren kod (CategoryPickerItem, CategoryEditDialogItem) bunu `(…, composer, changed)`
 * ile çağırır; bu yüzden düz bir fonksiyondur ve satırı, derleyicinin bir @Composable lambdayı
 * çevirdiği `(Composer, Int) -> Unit` biçimiyle verilen composer üzerinde çizer.
 */
fun CategoryPickRow(
    icon: String,
    name: String,
    depth: Int,
    selected: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val row: @Composable () -> Unit = { CategoryPickRowContent(icon, name, depth, selected, onClick) }
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    (row as (Composer, Int) -> Unit).invoke(composer, changed)
}

@Composable
private fun CategoryPickRowContent(icon: String, name: String, depth: Int, selected: Boolean, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) c.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick)
            // Her alt seviye 16dp içeride başlar.
            .padding(start = (12 + 16 * depth).dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(10.dp))
        Text(
            name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) c.onPrimaryContainer else c.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (selected) {
            Icon(Icons.Default.Check, contentDescription = "Seçili", tint = c.primary, modifier = Modifier.size(20.dp))
        }
    }
}

/** Kategori düzenleme penceresinde o an seçili üst kategori (null = en üst seviye). */
fun categoryEditDialogParentId(state: MutableState<Int?>): Int? = state.value

/**
 * Üst kategori seçicide bir satıra dokunulunca: o kategoriyi üst kategori yapar ve seçiciyi kapatır.
 */
class CategoryEditDialogPickParentAction(
    private val row: CategoryRow,
    private val parentId: MutableState<Int?>,
    private val pickParent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        parentId.value = row.category.id
        pickParent.value = false
    }
}
