/*
 * Payload inside ApiResponse: a plain list of DomainRoute entries.
 */
package model

class DomainRouteList(private val routes: List<DomainRoute>) {

    fun routes() = routes
}
