/*
 * Launches MainActivity with one closed and one live default domain, and checks that the live
 * server's URL becomes the title.
 */
package prod.apptest.com

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.RouteServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsTheDomainThatAnswersAsTitle() {
        val server = RouteServer(0).apply { routes.add(url) }
        AppTestApp.defaultDomains = "http://127.0.0.1:9, ${server.url}"
        AppTestApp.blockedDomains.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        // The title comes from a task posted to the main looper, so the test must idle the looper
        // while it waits, for up to 30 seconds.
        while (activity.title != server.url && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Stopped before the assertion, so a failing assertion still frees the port.
        server.stop()
        assertEquals(server.url, activity.title)
    }
}
