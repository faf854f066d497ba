// Stand-in for the REST client imported as rest.*: hands on to Retrofit.
package rest

import http.ServiceCallAdapterFactory
import okhttp3.Call
import retrofit2.Converter
import retrofit2.Retrofit

class ServiceBuilder {

    private val builder = Retrofit.Builder().addCallAdapterFactory(ServiceCallAdapterFactory())

    val converterFactories = mutableListOf<Converter.Factory>()

    var callFactory: Call.Factory? = null

    fun baseUrl(url: String) = apply { builder.baseUrl(url) }

    fun build(): Service {
        converterFactories.forEach { builder.addConverterFactory(it) }
        callFactory?.let { builder.callFactory(it) }
        return Service(builder.build())
    }

    class Service(val retrofit: Retrofit) {
        inline fun <reified T> create(): T = retrofit.create(T::class.java)
    }
}
