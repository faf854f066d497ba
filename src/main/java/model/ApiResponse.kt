/*
 * Generic wrapper that Gson maps, whose data field carries the response payload.
 */
package model

class ApiResponse<T>(private val data: T) {

    fun data() = data
}
