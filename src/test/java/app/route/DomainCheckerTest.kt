/*
 * Checks DomainChecker.resolveDomain against the defaultDomains setting, using a Robolectric
 * activity and a latch already at zero.
 */
package app.route

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import prod.apptest.com.AppTestApp
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DomainCheckerTest {

    private fun resolve(domains: String): String? {
        AppTestApp.defaultDomains = domains
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        return DomainChecker(activity, CountDownLatch(0)).resolveDomain()
    }

    @Test
    fun resolvesOnlyATestingDomainOrOneFullUrl() {
        assertEquals("https://apptesting.localhost:8090", resolve(" apptesting.localhost:8090/ "))
        // A full http URL comes back unchanged.
        assertEquals("http://127.0.0.1:8090", resolve("http://127.0.0.1:8090"))
        // With two domains in the list, resolveDomain gives null, even though the second is a
        // valid URL.
        assertNull(resolve("http://127.0.0.1:9, http://127.0.0.1:8090"))
    }
}
