/*
 * Draws one row of an indexed lazy comment list. It takes the comment at the index, draws a
 * DaySeparator before it unless the previous row falls on the same day, and passes a Bubble flags
 * built from same-author neighbours. The long-press handler is a CommentActionLambda held in
 * composition memory. It is rebuilt only when the comment instance changes, and it writes the
 * comment into actionFor. Every replaceable group opened here is closed in the same call, so the
 * composer sees a stable group structure.
 */
package com.lormevik.dogagunlugu.ui.cloud

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import org.json.JSONObject

/**
 * One comment row: an optional day separator, then a bubble grouped with same-author neighbours.
 * The row comes from items and the rows around it from neighbours, so both lists must be indexed
 * alike.
 */
internal class CommentItemContent(
    private val items: List<JSONObject>, private val neighbours: List<JSONObject>, private val actionFor: MutableState<JSONObject?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 14 == 0) {
            // If the caller has not already said whether scope changed, the composer is asked and
            // the answer is recorded in dirty.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 112 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // If neither input changed and the composer allows skipping, the row keeps its previous
        // output and none of the work below runs.
        if (dirty and 731 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
                )
            }
            // The index must be valid for items, or this throws. Neighbours are read by the same
            // index.
            val comment = items[index]
            val itemDirty = dirty and 14 or (dirty and 112)
            composer.startReplaceableGroup(-1245811916)
            sourceInformation(composer, "CP(1)*589@33540L17,589@33475L83:CommunityPage.kt#khkbr5")
            // getOrNull gives null at the list ends. With no previous row, consecutive is false
            // and the day separator is always drawn.
            val prev = neighbours.getOrNull(index - 1)
            val next = neighbours.getOrNull(index + 1)
            val authorId = comment.optJSONObject("author")?.optString("id")
            // Aynı yazarın 5 dakika içindeki ardışık yorumları tek grup gibi gösterilir
            val consecutive =
                prev != null && prev.optJSONObject("author")?.optString("id") == authorId && comment.optLong("createdAt") - prev.optLong("createdAt") < 5 * 60_000
            // Here the gap is measured forward, from this comment to the next one. A missing
            // author on both sides still counts as the same author, because both ids are null.
            val consecutiveNext =
                next != null && next.optJSONObject("author")?.optString("id") == authorId && next.optLong("createdAt") - comment.optLong("createdAt") < 5 * 60_000
            // A separator is drawn only when there is no previous row or the previous row falls on
            // another day.
            if (prev != null && sameDay(
                    prev.optLong("createdAt"),
                    comment.optLong("createdAt")
                )
            ) {
                // This group is empty but still opened and closed, so both branches leave the same
                // group layout at this spot.
                composer.startReplaceableGroup(-1278339411)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(236927097)
                sourceInformation(composer, "588@33410L36")
                DaySeparator(comment.optLong("createdAt"), composer, 0)
                composer.endReplaceableGroup()
            }
            composer.startReplaceableGroup(-1633490746)
            sourceInformation(composer, "CC(remember):CommunityPage.kt#9igjgp")
            // The stored lambda is reused only when the comment is the same instance as last time
            // and a value was stored. Otherwise a new one is created and stored.
            val changedInstance = composer.changedInstance(comment)
            val remembered = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onLongPress = (if (!changedInstance && remembered !== Composer.Empty) {
                remembered
            } else {
                CommentActionLambda(comment, actionFor).also { created ->
                    composer.updateRememberedValue(created)
                }
            }) as () -> Unit
            composer.endReplaceableGroup()
            // Bubble receives the negated flags, so a row that continues the previous comment or
            // is continued by the next gets false in that position.
            Bubble(
                comment,
                !consecutive,
                !consecutiveNext,
                onLongPress,
                composer,
                itemDirty shr 6 and 14
            )
            // This closes the group opened before the neighbour lookups.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
