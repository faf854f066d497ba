// Stand-in for the HTTP response types imported as http.*: Retrofit's Response and a call adapter giving it.
package http

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ServiceResponse<T>(response: Response<T>) {

    val body: T? = response.body()

    val raw = Raw(response.code())

    val errorBody = response.errorBody()?.let { ErrorBody(it) }

    class Raw(val code: Int) {
        fun isSuccessful() = code in 200..299
    }

    class ErrorBody(private val body: ResponseBody) {
        fun source() = body.source()
        fun charset() = body.contentType()?.charset() ?: Charsets.UTF_8
    }
}

fun interface ServiceCall<T> {
    fun execute(): ServiceResponse<T>
}

// Lets a service method return a ServiceCall
class ServiceCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != ServiceCall::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, ServiceCall<Any>> {
            override fun responseType() = bodyType
            override fun adapt(call: Call<Any>) = ServiceCall { ServiceResponse(call.execute()) }
        }
    }
}
