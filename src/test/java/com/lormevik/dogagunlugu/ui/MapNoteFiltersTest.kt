/*
 * Checks mapNotes, which takes the notes and the category table and returns the notes the map
 * draws under three filters: a set of chosen category ids, an origin and a season. shown() calls
 * it with every filter off by default and keeps only the ids, so each test compares plain sets.
 */
package com.lormevik.dogagunlugu.ui

import com.lormevik.dogagunlugu.data.CategoryEntity
import com.lormevik.dogagunlugu.data.MarkerEntity
import com.lormevik.dogagunlugu.ui.components.OriginFilter
import com.lormevik.dogagunlugu.ui.components.SeasonFilter
import com.lormevik.dogagunlugu.ui.components.mapNotes
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

/** Which notes the map shows under the layers sheet's category, origin and season filters. */
class MapNoteFiltersTest {
    /**
     * Categories 1 and 3 are top level and 2 is a child of 1, so choosing 1 must also bring in
     * notes filed under 2.
     */
    private val cats = listOf(
        CategoryEntity(id = 1, name = "Kuşlar"),
        CategoryEntity(id = 2, name = "Serçe", parentId = 1),
        CategoryEntity(id = 3, name = "Bitkiler"),
    )

    /**
     * Every note sits at the same place. Only id, category, author, time and located vary. The
     * defaults give an uncategorised note of the user's own (null author), dated now and located.
     */
    private fun note(id: Int, category: Int? = null, author: String? = null, time: Long = System.currentTimeMillis(), located: Boolean = true) =
        MarkerEntity(id = id, title = "n$id", note = "", latitude = 41.0, longitude = 29.0, iconType = "📍",
            categoryId = category, authorId = author, timestamp = time, hasLocation = located)

    /**
     * An empty category set, OriginFilter.All and SeasonFilter.NONE are what the tests treat as no
     * filtering at all.
     */
    private fun shown(notes: List<MarkerEntity>, filter: Set<Int> = emptySet(), origin: OriginFilter = OriginFilter.All, season: SeasonFilter = SeasonFilter.NONE) =
        mapNotes(notes, cats, filter, origin, season).map { it.id }.toSet()

    @Test
    fun categoryFilterShowsTheChosenCategoriesWithTheirSubCategoriesOnly() {
        // Note 5 is in category 1 but has no location, and it is missing from every expected set,
        // so unlocated notes never reach the map.
        val notes = listOf(note(1, 1), note(2, 2), note(3, 3), note(4), note(5, 1, located = false))
        assertEquals(setOf(1, 2, 3, 4), shown(notes))
        // Choosing 1 yields 1 and its child 2. Uncategorised 4 drops out once any category is
        // chosen.
        assertEquals(setOf(1, 2), shown(notes, setOf(1)))
        // Choosing child 2 does not pull in its parent 1, so a choice widens downwards only.
        assertEquals(setOf(2, 3), shown(notes, setOf(2, 3)))
    }

    @Test
    fun originFilterSeparatesOwnImportedAndPerPersonNotes() {
        // A null author marks the user's own note; 2 and 3 carry author ids and count as imported.
        val notes = listOf(note(1), note(2, author = "u1"), note(3, author = "u2"))
        assertEquals(setOf(1), shown(notes, origin = OriginFilter.Mine))
        assertEquals(setOf(2, 3), shown(notes, origin = OriginFilter.Imported))
        // Person matches on the author id "u2"; the second argument is only its display name.
        assertEquals(setOf(3), shown(notes, origin = OriginFilter.Person("u2", "Can")))
    }

    @Test
    fun seasonMemoryShowsThisMonthOrSeasonOfPastYearsOnly() {
        // The date is moved to day 1 before shifting by years and months, so a long month end
        // cannot be clamped into a different month.
        fun at(yearsAgo: Int, monthsOff: Int) = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1); add(Calendar.YEAR, -yearsAgo); add(Calendar.MONTH, monthsOff)
        }.timeInMillis
        // Zero-based month, 0 to 11, as Calendar.MONTH gives it.
        val now = Calendar.getInstance().get(Calendar.MONTH)
        // A month of the same season other than this one, and one of the opposite season.
        val sameSeasonOff = (-2..2).first { it != 0 && SeasonFilter.seasonOf((now + it + 12) % 12) == SeasonFilter.seasonOf(now) }
        // 1 is this month a year ago, 2 this month this year, 3 another month of this season two
        // years ago, 4 a year ago six months off, in the opposite season.
        val notes = listOf(note(1, time = at(1, 0)), note(2, time = at(0, 0)), note(3, time = at(2, sameSeasonOff)), note(4, time = at(1, 6)))
        // Only 1 passes, because this year's note 2 is excluded and only past years count.
        assertEquals(setOf(1), shown(notes, season = SeasonFilter.THIS_MONTH))
        // The season filter also takes 3 but still leaves out this year's 2 and the
        // opposite-season 4.
        assertEquals(setOf(1, 3), shown(notes, season = SeasonFilter.THIS_SEASON))
    }
}
