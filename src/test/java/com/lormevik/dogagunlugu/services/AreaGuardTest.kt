package com.lormevik.dogagunlugu.services

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.lormevik.dogagunlugu.DogaGunluguApp
import com.lormevik.dogagunlugu.data.AREA_ALERT_ENTER
import com.lormevik.dogagunlugu.data.AREA_ALERT_EXIT
import com.lormevik.dogagunlugu.data.AreaEntity
import com.lormevik.dogagunlugu.data.encodeLatLngs
import com.lormevik.dogagunlugu.freshInstall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.cos

/**
 * The area guard along a walk east through an exit-mode area, its edge, and an enter-mode area:
 * the first fix only records, fixes within 20 m of an edge decide nothing, a crossing fires only
 * in the area's own direction.
 */
@RunWith(RobolectricTestRunner::class)
class AreaGuardTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = freshInstall(app)

    @Test
    fun exitAndEnterFireOnCrossingTheEdgeOnlyInTheirDirectionAndNotNearIt() = runBlocking {
        freshInstall(app)
        AreaGuard.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val dao = (app as DogaGunluguApp).database.mapDao()
        val lat = 41.0
        val mLng = 1 / (111_320.0 * cos(Math.toRadians(lat)))
        fun square(fromEastM: Double) = encodeLatLngs(listOf(0.0 to 0.0, 200.0 to 0.0, 200.0 to 200.0, 0.0 to 200.0)
            .map { (n, e) -> lat + n / 111_320.0 to 29.0 + (fromEastM + e) * mLng })
        dao.insertArea(AreaEntity(name = "Kamp", color = 0, points = square(0.0), alertMode = AREA_ALERT_EXIT))
        dao.insertArea(AreaEntity(name = "Göl", color = 0, points = square(300.0), alertMode = AREA_ALERT_ENTER))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        val seen = mutableListOf<List<String?>>()
        // Metres east of Kamp's west edge, on the middle line: inside Kamp, 10 m in, 10 m out,
        // 50 m out, 50 m into Göl, back out of Göl, back into Kamp.
        for (east in listOf(100.0, 190.0, 210.0, 250.0, 350.0, 250.0, 100.0)) {
            AreaGuard.check(app, dao, lat + 100 / 111_320.0, 29.0 + east * mLng)
            seen += titles()
        }
        val exit = "\u26a0\ufe0f \"Kamp\" alanının DIŞINA çıktın"
        val enter = "\u26a0\ufe0f \"Göl\" alanına GİRDİN"
        assertEquals(
            listOf(emptyList(), emptyList(), emptyList(), listOf(exit), listOf(exit, enter), listOf(exit, enter), listOf(exit, enter)),
            seen.map { it.sortedBy { t -> t != exit } },
        )
    }
}
