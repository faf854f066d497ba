/*
 * Route entry with one URL; type is transient, so Gson neither writes nor reads it.
 */
package model

class DomainRoute(@Transient private val type: Int) {

    private var url = ""

    fun url() = url

    fun updateUrl(url: String) {
        this.url = url
    }
}
