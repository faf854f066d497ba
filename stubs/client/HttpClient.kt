// Stand-in for the HTTP client imported as client.*: an OkHttpClient made from the builder's settings.
package client

import network.HttpClients
import okhttp3.Call
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class HttpClient(builder: HttpClients.Builder) : Call.Factory by (OkHttpClient.Builder().apply {
    builder.interceptors.forEach { addInterceptor(it) }
    connectTimeout(builder.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
    readTimeout(builder.readTimeout.toLong(), TimeUnit.MILLISECONDS)
    writeTimeout(builder.writeTimeout.toLong(), TimeUnit.MILLISECONDS)
}.build())
