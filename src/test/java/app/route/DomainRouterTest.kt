package app.route

import android.app.Activity
import api.ApiClient
import api.DomainApi
import model.DomainRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prod.apptest.com.AppTestApp
import retrofit2.create
import server.RouteServer
import java.util.Date
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DomainRouterTest {

    private val closed = "http://127.0.0.1:9"
    private val server = RouteServer(0)
    private val store = AppTestApp.store
    /**
     * Read through Store on every access, after the application's onCreate has set it.
     */
    private val prefs get() = store.prefs!!

    @Before
    fun setUp() {
        server.routes.add(server.url)
        AppTestApp.defaultDomains = closed
        AppTestApp.backupDomains = "http://127.0.0.1:10"
        AppTestApp.blockedDomains.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * A fresh activity and a zero latch for each call.
     */
    private fun fetch() = DomainRouter(Robolectric.buildActivity(Activity::class.java).get(), CountDownLatch(0)).fetchDomain()

    private fun storedRoutes() = prefs.getString(AppTestApp.domainRoutesKey, "")!!

    /**
     * Writes a route list directly, as if left by an earlier run.
     */
    private fun saveRoutes(vararg urls: String) = store.saveDomainRoutes(urls.map { DomainRoute(0).apply { updateUrl(it) } })

    @Test
    fun seedsDefaultsAndStoresTheDomainThatAnswers() {
        AppTestApp.defaultDomains = "$closed, ${server.url}"
        assertEquals(server.url, fetch())
        // The stored routes are the list the answering server returned, not the seeded defaults.
        assertEquals("[{\"url\":\"${server.url}\"}]", storedRoutes())
        assertEquals(server.url, prefs.getString(AppTestApp.lastDomainKey, ""))
        // The winner was saved with a time, as only speed-test wins are.
        assertTrue(prefs.getLong(AppTestApp.lastDomainTimeKey, -1L) > 0)
        assertEquals(server.url, store.fastDomain)
    }

    @Test
    fun keepsTheLastDomainOfTheDayWhileTheFreshListHoldsIt() {
        val time = Date().time - 1000
        prefs.edit().putString(AppTestApp.lastDomainKey, server.url).putLong(AppTestApp.lastDomainTimeKey, time).apply()
        saveRoutes(closed)
        // A last domain saved a second earlier is returned although the stored list holds only the
        // closed address.
        assertEquals(server.url, fetch())
        // The unchanged time shows the last domain was kept, not won again, which would rewrite
        // the time.
        assertEquals(time, prefs.getLong(AppTestApp.lastDomainTimeKey, -1L))
        // The list fetched from the server replaces the stored one.
        assertEquals("[{\"url\":\"${server.url}\"}]", storedRoutes())

        val other = RouteServer(0).apply { routes.add(url) }
        // Once the fresh list no longer holds the old last domain, the other server wins and
        // becomes the new last domain.
        server.routes[0] = other.url
        saveRoutes(other.url)
        assertEquals(other.url, fetch())
        assertEquals(other.url, prefs.getString(AppTestApp.lastDomainKey, ""))
        other.stop()
    }

    @Test
    fun takesTheBackupListWhenEveryRouteFails() {
        // With the only default failing, the list fetched from the backup domain is stored and its
        // domain returned.
        AppTestApp.backupDomains = server.url
        assertEquals(server.url, fetch())
        assertEquals("[{\"url\":\"${server.url}\"}]", storedRoutes())
    }

    @Test
    fun givesNaWhenNoRouteOrBackupHelps() {
        // A blocked domain is not asked, even one that would answer
        AppTestApp.defaultDomains = "$closed, ${server.url}"
        AppTestApp.blockedDomains.add(server.url)
        // A remembered fast domain is set first, to show that a failed fetch clears it.
        store.saveFastDomain(server.url, false)
        assertEquals("NA", fetch())
        assertEquals("", store.fastDomain)

        // A backup list with nothing new does not replace the routes
        AppTestApp.blockedDomains.clear()
        AppTestApp.backupDomains = server.url
        // The backup now returns only the closed address, which is already stored.
        server.routes[0] = closed
        saveRoutes(closed, "http://127.0.0.1:11")
        // Captured before the fetch, to show the stored text stays exactly the same.
        val routes = storedRoutes()
        assertEquals("NA", fetch())
        assertEquals(routes, storedRoutes())
    }

    @Test
    fun readBodyGivesTheStatusAndTextOfARefusal() {
        val api = ApiClient.buildClient(server.url).create() as DomainApi
        // A 403 gives its status and body text; for the accepted key the 200 answer gives an empty
        // string.
        assertEquals("403 Unknown key", DomainRouter.readBody(api.fetchDomainRoutes("wrong", "").execute()))
        assertEquals("", DomainRouter.readBody(api.fetchDomainRoutes(AppTestApp.routeRequestKey, "").execute()))
    }
}
