/*
 * Runs one prepared route-list call synchronously for an executor. It returns the parsed body only
 * for a successful HTTP status with a non-null body. Otherwise it logs a warning with the task
 * kind, the route URL and DomainRouter.readBody of the response, and returns null.
 */
package app.route

import log.Logger
import model.ApiResponse
import model.DomainRoute
import model.DomainRouteList
import retrofit2.Call
import java.util.concurrent.Callable

// type 0: the speed test of a route, 1: the route fetch from a backup domain
class SpeedTestTask(
    private val router: DomainRouter,
    private val call: Call<ApiResponse<DomainRouteList>>,
    private val route: DomainRoute,
    private val type: Int
) : Callable<ApiResponse<DomainRouteList>?> {

    override fun call(): ApiResponse<DomainRouteList>? {
        // An IOException from execute is not caught here, so it reaches the caller through the
        // Future instead of becoming null.
        val response = call.execute()
        val body = response.body()
        if (response.raw().isSuccessful && body != null) return body
        val task = if (type == 0) "Speed test" else "Backup route fetch"
        Logger.warn("$task failed: ${route.url()} response: ${DomainRouter.readBody(response)}")
        return null
    }
}
