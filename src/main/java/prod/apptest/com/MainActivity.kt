/*
 * On create, resolves the domain off the main thread, first through DomainChecker, else through
 * DomainRouter.fetchDomain, and posts the result back to the main thread as the title.
 */
package prod.apptest.com

import android.app.Activity
import android.os.Bundle
import app.route.DomainChecker
import app.route.DomainRouter
import java.util.concurrent.CountDownLatch

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val latch = CountDownLatch(1)
        val checker = DomainChecker(this, latch)
        val router = DomainRouter(this, latch)
        DomainRouter.executor.execute {
            val domain = checker.resolveDomain() ?: router.fetchDomain()
            // If activityRef.get() gives null at that point, no title is set.
            DomainRouter.mainHandler.post { router.activityRef.get()?.title = domain }
        }
        latch.countDown()
    }
}
