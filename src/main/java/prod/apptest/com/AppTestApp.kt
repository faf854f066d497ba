/*
 * Holds app-wide settings and the persisted route state. onCreate gives the shared Store its
 * SharedPreferences, which must happen before any save, since both save methods dereference prefs
 * with !!. The companion carries the preference keys, the route request key and value, the default
 * and backup domain lists, the blocked set and the single Store.
 */
package prod.apptest.com

import android.app.Application
import android.content.SharedPreferences
import com.google.gson.Gson
import model.DomainRoute
import java.util.Date

class AppTestApp : Application() {

    override fun onCreate() {
        super.onCreate()
        store.prefs = getSharedPreferences("app_test", MODE_PRIVATE)
    }

    class Store {

        var prefs: SharedPreferences? = null

        var fastDomain = ""

        fun saveDomainRoutes(list: List<DomainRoute>) {
            // Writes the whole list as JSON, replacing any earlier list under the same key.
            prefs!!.edit().putString(domainRoutesKey, Gson().toJson(list)).apply()
        }

        // Only a domain won in a speed test is kept as the last domain, with its time
        fun saveFastDomain(domain: String?, speedTest: Boolean) {
            // The in-memory fastDomain changes even when nothing is persisted; null becomes "".
            fastDomain = domain.orEmpty()
            if (speedTest) prefs!!.edit().putString(lastDomainKey, domain).putLong(lastDomainTimeKey, Date().time).apply()
        }
    }

    companion object {
        const val domainRoutesKey = "domain_routes"
        const val lastDomainKey = "last_domain"
        const val lastDomainTimeKey = "last_domain_time"
        const val routeRequestKey = "route"
        const val routeRequestValue = "apptest"

        // Comma-separated
        var defaultDomains = "https://api1.example.com, https://api2.example.com"
        var backupDomains = "https://backup1.example.com, https://backup2.example.com"

        // Normalized URLs that get no speed test
        val blockedDomains = mutableSetOf<String>()

        val store = Store()
    }
}
