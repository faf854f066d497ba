/*
 * Declares the one Retrofit GET for the route list, sending key and value as query parameters.
 */
package api

import model.ApiResponse
import model.DomainRouteList
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface DomainApi {

    @GET("api/domain/routes")
    fun fetchDomainRoutes(@Query("key") key: String, @Query("value") value: String): Call<ApiResponse<DomainRouteList>>
}
