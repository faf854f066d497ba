// Stand-in for the app's route service: answers GET /api/domain/routes on 127.0.0.1.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import model.ApiResponse
import model.DomainRoute
import model.DomainRouteList
import prod.apptest.com.AppTestApp
import java.net.InetSocketAddress

// port 0: any free one
class RouteServer(port: Int) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url = "http://127.0.0.1:${server.address.port}"

    val routes = mutableListOf<String>()

    init {
        server.createContext("/api/domain/routes") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split('&')
            val (code, text) = if ("key=${AppTestApp.routeRequestKey}" in query) {
                200 to Gson().toJson(ApiResponse(DomainRouteList(routes.map { DomainRoute(0).apply { updateUrl(it) } })))
            } else {
                403 to "Unknown key"
            }
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
