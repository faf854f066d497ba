/*
 * Runs the app by hand as a JUnit test. It starts a RouteServer on -Dport (8090 by default) that
 * lists itself, and sets the default and optional backup domains from system properties. It then
 * sends Robolectric logs to stdout and launches MainActivity.
 */
package prod.apptest.com

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.RouteServer

// The start: mvn -B -q test -Dtest=Launch [-Dport=8090] [-Ddomains=...] [-Dbackup=...]
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun start() {
        val server = RouteServer(System.getProperty("port", "8090").toInt())
        server.routes.add(server.url)
        AppTestApp.defaultDomains = System.getProperty("domains", server.url)
        System.getProperty("backup")?.let { AppTestApp.backupDomains = it }
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val label = activity.title
        val deadline = System.currentTimeMillis() + 60_000
        // Polls for up to 60 seconds, idling the main looper so the posted title update can run,
        // until the title differs from its initial label.
        while (activity.title == label && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // If nothing was posted in time, this prints the initial label.
        println("Domain: ${activity.title}")
        server.stop()
    }
}
