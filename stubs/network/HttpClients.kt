// Stand-in for the HTTP client settings imported as network.*: what an OkHttp client is built from.
package network

import okhttp3.Interceptor

object HttpClients {

    fun newBuilder() = Builder()

    // Timeouts in milliseconds
    class Builder {
        val interceptors = mutableListOf<Interceptor>()
        var connectTimeout = 10_000
        var readTimeout = 10_000
        var writeTimeout = 10_000
    }
}
