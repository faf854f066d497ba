/*
 * Picks one domain from the app's default domains once a shared latch is released, without any
 * network test. The caller must count the latch down first, or resolveDomain blocks the calling
 * thread.
 */
package app.route

import android.app.Activity
import android.os.Handler
import android.os.Looper
import api.ApiClient
import log.Logger
import util.hasText
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import prod.apptest.com.AppTestApp

class DomainChecker(activity: Activity, val latch: CountDownLatch) {

    val activityRef: WeakReference<Activity> = WeakReference(activity)

    val domain: String = AppTestApp.defaultDomains

    /**
     * Normalizes with true when the domain contains "apptesting"; otherwise it normalizes with
     * false and returns null if that result fails hasText.
     */
    @Throws(InterruptedException::class)
    fun resolveDomain(): String? {
        latch.await()
        return if (domain.contains("apptesting")) {
            ApiClient.normalizeUrl(domain, true)
        } else {
            val fastDomain = ApiClient.normalizeUrl(domain, false)
            if (fastDomain.hasText()) {
                Logger.infoWith("Fast domain: {}", fastDomain)
                fastDomain
            } else {
                null
            }
        }
    }

    companion object {
        val executor: ExecutorService = Executors.newCachedThreadPool()
        val mainHandler = Handler(Looper.getMainLooper())
    }

}
