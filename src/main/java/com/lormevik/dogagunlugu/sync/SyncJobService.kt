/*
 * Starts a background sync when the system runs this job, but only in account mode with a
 * logged-in user. The work runs in a coroutine on the IO dispatcher. The job is reported finished
 * when the sync ends, and a reschedule is requested on failure.
 */
package com.lormevik.dogagunlugu.sync

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hesap modunda ve oturum açıkken arka planda senkron çalıştıran görev servisi.
 */
class SyncJobService : JobService() {

    /**
     * The running sync is kept here so onStopJob can cancel it.
     */
    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // AccountStore is initialised first because mode and login state are read right after.
        AccountStore.init(applicationContext)
        if (AccountStore.mode.value != AppMode.ACCOUNT || !AccountStore.isLoggedIn()) {
            // Returning false tells the system that no work is in progress.
            return false
        }
        job = CoroutineScope(Dispatchers.IO).launch {
            val ok = try {
                SyncEngine.sync(applicationContext, "job")
            } catch (e: Exception) {
                false
            }
            // Başarısızsa yeniden planlama iste; periyodik görev yeniden denenmez.
            jobFinished(params, !ok && params.jobId != SyncManager.JOB_PERIODIC && AccountStore.isLoggedIn())
        }
        // Returning true keeps the job alive until the coroutine calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        // Returning true asks the system to reschedule the stopped job.
        return true
    }
}
