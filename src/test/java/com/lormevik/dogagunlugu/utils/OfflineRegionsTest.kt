/*
 * Drives OfflineHelper's download, listing, status, delete and cancel calls under Robolectric.
 * Each asynchronous call is followed by draining the main looper, so its callbacks have run before
 * anything is asserted. The first test follows one region from download to deletion. The second
 * starts two downloads back to back and cancels from the first one's completion callback.
 */
package com.lormevik.dogagunlugu.utils

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Offline map regions: download with progress, list by saved name and style, delete. */
@RunWith(RobolectricTestRunner::class)
class OfflineRegionsTest {
    /**
     * Runs every queued main-looper task, which is when OfflineHelper's posted callbacks are
     * delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun downloadedRegionIsListedWithItsNameAndStyleUntilDeleted() {
        val context = RuntimeEnvironment.getApplication()
        val bounds = LatLngBounds.Builder().include(LatLng(41.25, 28.95)).include(LatLng(41.15, 28.85)).build()
        val progress = ArrayList<Double>()
        var complete = false
        OfflineHelper.downloadRegion(context, "https://tiles.openfreemap.org/styles/liberty", bounds, "Belgrad Ormanı",
            "LIBERTY", 10.0, 14.0, { progress += it }, { complete = true }, { fail(it) })
        idle()
        // One step per zoom level; the last one reports completion instead of 100 %.
        assertTrue(complete)
        // Zooms 10 to 14 are five levels. That gives four progress values, and the completion
        // callback stands in for the fifth.
        assertEquals(4, progress.size)
        // Progress must rise strictly and stay below 100.
        assertTrue(progress.zipWithNext().all { (a, b) -> a < b } && progress.last() < 100.0)

        var regions: List<OfflineRegionInfo> = emptyList()
        OfflineHelper.getDownloadedRegions(context) { regions = it }
        idle()
        val info = regions.single()
        assertEquals("Belgrad Ormanı" to "LIBERTY", info.name to info.styleName)
        // The check is on identity (===): the listed entry holds the very bounds object that was
        // passed in.
        assertTrue(info.createdAt > 0 && info.bounds === bounds)
        var status: Pair<Long, Boolean>? = null
        OfflineHelper.regionStatus(info.region) { size, done -> status = size to done }
        idle()
        assertEquals(true, status?.second)

        var deleted = false
        OfflineHelper.deleteRegion(info.region) { deleted = it }
        idle()
        OfflineHelper.getDownloadedRegions(context) { regions = it }
        idle()
        assertTrue(deleted && regions.isEmpty())
    }

    @Test
    fun cancelStopsTheLatestDownloadAfterAnEarlierOneFinished() {
        val context = RuntimeEnvironment.getApplication()
        val bounds = LatLngBounds.Builder().include(LatLng(41.25, 28.95)).include(LatLng(41.15, 28.85)).build()
        var cancelled = false
        var secondDone = false
        // This download covers a single zoom level, 10 to 10. Its completion callback cancels the
        // active download, which is expected to be the later "Büyük" one.
        OfflineHelper.downloadRegion(context, "https://tiles.openfreemap.org/styles/liberty", bounds, "Küçük", null,
            10.0, 10.0, {}, { OfflineHelper.cancelActiveDownload { cancelled = true } }, { fail(it) })
        OfflineHelper.downloadRegion(context, "https://tiles.openfreemap.org/styles/liberty", bounds, "Büyük", null,
            10.0, 14.0, {}, { secondDone = true }, { fail(it) })
        idle()
        var names: List<String> = emptyList()
        OfflineHelper.getDownloadedRegions(context) { list -> names = list.map { it.name } }
        idle()
        assertTrue(cancelled && !secondDone)
        // Only the finished region is listed; the cancelled one leaves no entry.
        assertEquals(listOf("Küçük"), names)
    }
}
