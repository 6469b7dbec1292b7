/*
 * Keeps background sync jobs in line with the account state. init prepares AccountStore and the
 * notification channels and registers a Room observer once. It then schedules the periodic job
 * when the user is logged in and in account mode, and cancels both jobs otherwise. Local edits to
 * the watched tables call requestSoon, which queues a delayed one-shot job. Both jobs run
 * SyncJobService on any network, while syncNow calls SyncEngine directly.
 */
package com.lormevik.dogagunlugu.sync

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import androidx.room.InvalidationTracker
import com.lormevik.dogagunlugu.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Giriş yapılıyken zamanlayıcıları ayakta tutar:
 *  - periyodik (~15 dk, sadece ağ varken)
 *  - "neredeyse anında": yerel DB'de izlenen bir tablo değiştiğinde
 *    JobService işini kısa bir gecikmeyle planla
 */
object SyncManager {

    /**
     * The two ids must stay distinct, because scheduling with an id already in use replaces that
     * job.
     */
    internal const val JOB_PERIODIC = 4101
    private const val JOB_SOON      = 4102
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stops a second observer from being added when init runs again, and is reset to false if
     * registration throws so a later init can retry.
     */
    private var observerAdded = false

    fun init(context: Context) {
        val app = context.applicationContext
        AccountStore.init(app)
        SyncEngine.ensureChannels(app)

        // İzlenen tablolarda yerel bir değişiklik olunca kısa gecikmeli bir
        // eşzamanlama iste; sync kendi değişikliklerini uygularken atlanır.
        if (!observerAdded) {
            observerAdded = true
            // Registration runs asynchronously on the IO scope, so init goes on to schedule or
            // cancel jobs before the observer exists.
            scope.launch {
                try {
                    val tracker = AppDatabase.getDatabase(app).invalidationTracker
                    tracker.addObserver(object : InvalidationTracker.Observer(
                        "markers", "routes", "categories", "areas", "note_links",
                    ) {
                        override fun onInvalidated(tables: Set<String>) {
                            // Changes written while SyncEngine.applying is set come from the sync
                            // itself and must not schedule another run.
                            if (SyncEngine.applying) return
                            if (AccountStore.mode.value == AppMode.ACCOUNT && AccountStore.isLoggedIn()) {
                                // Each call reuses JOB_SOON, so a burst of edits replaces the
                                // pending job and restarts its delay instead of queueing several.
                                requestSoon(app)
                            }
                        }
                    })
                } catch (_: Exception) { observerAdded = false }
            }
        }

        if (AccountStore.mode.value == AppMode.ACCOUNT && AccountStore.isLoggedIn()) {
            schedulePeriodic(app)
        } else {
            cancelAll(app)
        }
    }

    fun schedulePeriodic(context: Context) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        // Skips scheduling if the job is already pending, since scheduling again would replace it
        // and restart its 15-minute period.
        if (js.allPendingJobs.any { it.id == JOB_PERIODIC }) return
        val job = JobInfo.Builder(JOB_PERIODIC, ComponentName(context, SyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .setPersisted(true)
            .build()
        js.schedule(job)
    }

    fun requestSoon(context: Context, delayMs: Long = 5_000L) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        val job = JobInfo.Builder(JOB_SOON, ComponentName(context, SyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(delayMs)
            .build()
        js.schedule(job)
    }

    fun cancelAll(context: Context) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        js.cancel(JOB_PERIODIC); js.cancel(JOB_SOON)
    }

    /** Elle eşzamanlama; sonuç onDone'a iletilir. */
    fun syncNow(context: Context, onDone: ((Boolean) -> Unit)? = null): Job =
        scope.launch {
            val ok = SyncEngine.sync(context.applicationContext, trigger = "manual")
            // onDone runs on the IO dispatcher thread, not the main thread.
            onDone?.invoke(ok)
        }
}
