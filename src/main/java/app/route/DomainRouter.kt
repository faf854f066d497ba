/*
 * Chooses a working API domain by speed-testing route lists, and falls back to backup domains when
 * none answer. fetchDomain waits on the latch, seeds domainRoutes from the default domains if the
 * stored list is empty, then calls selectDomain. selectDomain first re-tests the last used domain,
 * then races up to 20 shuffled stored routes on TaskFuture's default executor and keeps the first
 * that returns a route list. Successful responses overwrite the stored routes through
 * AppTestApp.store, and the chosen domain is saved as the fast domain.
 */
package app.route

import android.app.Activity
import android.os.Handler
import android.os.Looper
import api.ApiClient
import api.ApiInterceptor
import api.DomainApi
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import log.Logger
import model.ApiResponse
import model.DomainRoute
import model.DomainRouteList
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create
import task.TaskFuture
import types.RouteListType
import util.hasNoText
import util.hasText
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.min
import prod.apptest.com.AppTestApp

class DomainRouter(activity: Activity, val latch: CountDownLatch) {

    val defaultDomains = AppTestApp.defaultDomains

    val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Loaded from preferences at construction; replaced when fetchDomain seeds defaults or when
     * the backup domains return a list with new URLs.
     */
    var domainRoutes: List<DomainRoute>?

    init {
        // A missing key yields "[]", so a first run starts with an empty list rather than null;
        // prefs!! throws if the store has no preferences.
        val jsonString = AppTestApp.store.prefs!!.getString(AppTestApp.domainRoutesKey, "[]")
        domainRoutes = Gson().fromJson(jsonString, RouteListType().type)
    }

    fun selectDomain(backup: Boolean): String? {
        val lastUrl = AppTestApp.store.prefs!!.getString(AppTestApp.lastDomainKey, "")
        var speedTest = false
        if (lastUrl.hasText()) {
            // -1 marks a time that was never stored, which skips the re-check.
            val lastDomainTime = AppTestApp.store.prefs!!.getLong(AppTestApp.lastDomainTimeKey, -1L)
            val currentTime = Date().time
            // The last domain is only re-checked if it was chosen within the last day
            if (lastDomainTime != -1L && currentTime - lastDomainTime < 60 * 60 * 24 * 1000L) {
                // Retrofit requires a base URL ending in a slash, hence the appended "/".
                val baseUrl = "${ApiClient.normalizeUrl(lastUrl, true)}/"
                val gson = GsonBuilder().apply { serializeNulls() }.create()
                val okhttpClient = OkHttpClient.Builder().apply {
                    interceptors().add(ApiInterceptor(0))
                    // Short timeouts (3 s connect, 5 s read and write) keep a dead last domain
                    // from delaying the parallel test for long.
                    connectTimeout(3L, TimeUnit.SECONDS)
                    readTimeout(5L, TimeUnit.SECONDS)
                    writeTimeout(5L, TimeUnit.SECONDS)
                }.build()

                val serviceBuilder = Retrofit.Builder()
                serviceBuilder.baseUrl(baseUrl)
                serviceBuilder.converterFactories().add(GsonConverterFactory.create(gson))
                serviceBuilder.callFactory(okhttpClient)
                val speedTestService = serviceBuilder.build().create() as DomainApi

                Logger.infoWith("Ready speed test last url: {}", lastUrl)
                val call = speedTestService.fetchDomainRoutes(AppTestApp.routeRequestKey, AppTestApp.routeRequestValue)
                try {
                    val response = call.execute()
                    val body = response.body()
                    if (response.raw().isSuccessful && body != null) {
                        val domainRoutes = body.data().routes()
                        // The returned routes are stored even when lastUrl turns out not to be
                        // among them.
                        AppTestApp.store.saveDomainRoutes(domainRoutes)
                        // The last domain is kept only if the route list it served still names it,
                        // as compared by containsDomain.
                        speedTest = containsDomain(lastUrl, body.data().routes())
                    } else {
                        Logger.warn("Domain route failed: $lastUrl response: ${readBody(response)}")
                    }
                } catch (e: Exception) {
                    Logger.error("Domain route failed: $lastUrl", e)
                }
            }
        }

        // domain stays null whenever the request failed, threw or returned a list without lastUrl.
        val domain = if (speedTest) lastUrl else null
        if (domain.hasText()) {
            Logger.infoWith("Fast domain: {}", domain)
            AppTestApp.store.saveFastDomain(domain, false)
            return domain
        }

        // Stores an empty fast domain before the parallel test begins.
        AppTestApp.store.saveFastDomain("", false)
        // The safe-call check is true for both null and empty lists, so either case logs a warning
        // and returns null.
        if (domainRoutes?.isEmpty() != false) return Logger.warn("Domain route empty").run { null }
        val routeLength = 20
        val shuffledRoutes = ArrayList(domainRoutes!!).apply { shuffle() }
        // At most 20 random routes are tested: 35 stored routes give 20, and 8 give all 8.
        val routes = shuffledRoutes.subList(0, min(routeLength, shuffledRoutes.size))
        // Routes in the same order as the futures, blocked domains are skipped
        val testedRoutes = ArrayList<DomainRoute>(routes.size)
        val futures = ArrayList<Future<*>>(routes.size)
        routes.forEach {
            if (!AppTestApp.blockedDomains.contains(ApiClient.normalizeUrl(it.url(), true))) {
                val speedTestService = ApiClient.buildClient(it.url()).create() as DomainApi
                Logger.infoWith("Ready speed test: {}", it.url())
                val call = speedTestService.fetchDomainRoutes(AppTestApp.routeRequestKey, AppTestApp.routeRequestValue)
                testedRoutes.add(it)
                futures.add(TaskFuture.submit(TaskFuture.defaultExecutor, SpeedTestTask(this, call, it, 0)))
            }
        }

        val executedSet = HashSet<Int>(futures.size)
        var fastDomain: String? = null

        // Poll the speed tests until one succeeds or all of them have failed
        while (futures.isNotEmpty() && fastDomain == null && executedSet.size != futures.size) {
            for (index in futures.indices) {
                val future = futures[index]
                // Only finished futures not yet marked failed are examined, so the outer loop
                // keeps re-scanning until one completes.
                if (!executedSet.contains(index) && future.isDone) try {
                    // A null result counts as a failure, and the break restarts the scan from
                    // index 0.
                    val result = future.get() as ApiResponse<*>?
                    if (result == null) {
                        Logger.warn("Speed test failure: ${testedRoutes[index].url()}")
                        executedSet.add(index)
                        break
                    }
                    // A payload that is not a DomainRouteList throws ClassCastException, which the
                    // catch below treats as a failed route.
                    val domainRoutes = (result.data() as DomainRouteList).routes()
                    AppTestApp.store.saveDomainRoutes(domainRoutes)
                    // The first finished success wins, whatever the route's position in the list.
                    fastDomain = ApiClient.normalizeUrl(testedRoutes[index].url(), true)
                    Logger.info("Save new domain route")
                    break
                } catch (e: Exception) {
                    Logger.error("Speed test failure: ${testedRoutes[index].url()}", e)
                    executedSet.add(index)
                }
            }
        }

        // cancel(true) interrupts tests that are still running, since only one winner is needed.
        futures.forEach { it.cancel(true) }
        Logger.info("Speed test finished")

        if (fastDomain.hasNoText()) {
            if (backup) {

                // Splits on a comma with any surrounding whitespace and extra commas, so "a.com ,
                // b.com,,c.com" yields a.com, b.com and c.com; trim removes whitespace left at the
                // ends.
                val domainRoutesBackup = Pattern.compile("\\s*,[,\\s]*").split(AppTestApp.backupDomains)
                    .map {
                        DomainRoute(0).apply {
                            updateUrl(it.trim())
                        }
                    }

                val backupFutures = ArrayList<Future<*>>(domainRoutesBackup.size)
                // Every backup domain is tested, with no blocked-domain filter and no 20-route
                // limit.
                domainRoutesBackup.forEach {
                    val speedBackupTestService = ApiClient.buildClient(it.url()).create() as DomainApi
                    Logger.infoWith("Ready fetch domain route from backup domain: {}", it.url())
                    val call = speedBackupTestService.fetchDomainRoutes(AppTestApp.routeRequestKey, AppTestApp.routeRequestValue)
                    backupFutures.add(TaskFuture.submit(TaskFuture.defaultExecutor, SpeedTestTask(this, call, it, 1)))
                }
                val backupExecutedSet = HashSet<Int>(domainRoutesBackup.size)
                var backupDomainRoutes: List<DomainRoute>? = null
                var fetchDone = false

                // Stops at the first backup that returns a route list, or once every backup has
                // failed.
                while (!fetchDone && backupExecutedSet.size != domainRoutesBackup.size) {
                    for (index in backupFutures.indices) {
                        val future = backupFutures[index]
                        if (!backupExecutedSet.contains(index) && future.isDone) try {
                            val executed = future.get() as ApiResponse<*>?
                            val domainRoute = domainRoutesBackup[index].url()
                            if (executed == null) {
                                Logger.warn("Speed test failure: $domainRoute")
                                backupExecutedSet.add(index)
                                break
                            }
                            fetchDone = true
                            backupDomainRoutes = (executed.data() as DomainRouteList).routes()
                            Logger.infoWith("Get new domain route from backup domain: {}", domainRoute)
                            break
                        } catch (e: Exception) {
                            Logger.error("Speed test failure: ${domainRoutesBackup[index].url()}", e)
                            backupExecutedSet.add(index)
                        }
                    }
                }

                backupFutures.forEach { it.cancel(true) }
                Logger.info("backup domain get domain route done")

                // Routes are replaced only when the backup list has a normalized URL missing from
                // the current set. Passing false to the recursive call forbids another backup
                // round, so the recursion is at most one level deep.
                if (!backupDomainRoutes.isNullOrEmpty()) {
                    val oldDomainRoutes = domainRoutes!!.map { ApiClient.normalizeUrl(it.url(), true) }.toSet()
                    val backupsDomainRoutes = backupDomainRoutes.map { ApiClient.normalizeUrl(it.url(), true) }.toSet()
                    if (!oldDomainRoutes.containsAll(backupsDomainRoutes)) {
                        domainRoutes = backupDomainRoutes
                        AppTestApp.store.saveDomainRoutes(backupDomainRoutes)
                        return selectDomain(false)
                    }
                }
            }
            // Reached when no route answered and backups were disabled, failed or offered nothing
            // new.
            return null
        }

        Logger.infoWith("Fast domain: {}", fastDomain)
        AppTestApp.store.saveFastDomain(fastDomain, true)
        return fastDomain
    }

    /**
     * Blocks until the latch is released and then runs network calls synchronously through
     * selectDomain with backup enabled. A result that fails hasNoText is returned as is, and any
     * other result becomes the literal "NA".
     */
    @Throws(InterruptedException::class)
    fun fetchDomain(): String? {
        latch.await()
        Logger.info("Fetch domain route")
        if (domainRoutes.isNullOrEmpty()) {
            // Seeding uses the same comma splitting as the backup list and persists the routes
            // before testing.
            domainRoutes = Pattern.compile("\\s*,[,\\s]*").split(defaultDomains)
                .map {
                    DomainRoute(0).apply {
                        updateUrl(it.trim())
                    }
                }
            AppTestApp.store.saveDomainRoutes(domainRoutes!!)
        }
        val domain = selectDomain(true)
        return if (domain.hasNoText()) {
            "NA"
        } else {
            domain
        }
    }

    companion object {
        val executor: ExecutorService = Executors.newCachedThreadPool()
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Returns "" when there is no error body, the HTTP code and body text such as "503 <text>"
         * otherwise, and null if reading the body fails. string() consumes the body, so it can be
         * read only once.
         */
        @JvmStatic
        fun readBody(response: Response<*>): String? {
            val errorBody = response.errorBody() ?: return ""
            return try {
                val prefix = "${response.raw().code} "
                prefix + errorBody.string()
            } catch (e: IOException) {
                null
            }
        }

        /**
         * Both sides are normalized with true, trimmed and compared ignoring case; an empty list
         * gives false.
         */
        @JvmStatic
        fun containsDomain(domain: String, domainRoutes: List<DomainRoute>) =
            ApiClient.normalizeUrl(domain, true).trim().let { d ->
                domainRoutes.any { d.equals(ApiClient.normalizeUrl(it.url(), true).trim(), ignoreCase = true) }
            }
    }

}
