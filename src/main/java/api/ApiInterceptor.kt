package api

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

// Retries a request that failed with an IOException up to retries more times
class ApiInterceptor(private val retries: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        while (true) {
            try {
                return chain.proceed(chain.request())
            } catch (e: IOException) {
                // The check runs before the increment: retries 1 means two attempts, and 0 or less
                // means one.
                if (attempt++ >= retries) throw e
            }
        }
    }
}
