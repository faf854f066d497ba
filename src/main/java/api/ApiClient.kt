package api

import com.google.gson.Gson
import okhttp3.OkHttpClient
import rest.ServiceBuilder
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI

object ApiClient {

    // Trimmed, without trailing slashes, https:// added when asked; "" unless one valid http(s) URL
    fun normalizeUrl(url: String?, addScheme: Boolean): String {
        var value = url.orEmpty().trim().trimEnd('/')
        if (addScheme && !value.contains("://")) value = "https://$value"
        val uri = runCatching { URI(value) }.getOrNull()
        return if (uri?.host != null && uri.scheme in listOf("http", "https")) value else ""
    }

    fun buildClient(url: String?) = ServiceBuilder().apply {
        baseUrl("${normalizeUrl(url, true)}/")
        converterFactories.add(GsonConverterFactory.create(Gson()))
        callFactory = OkHttpClient.Builder().addInterceptor(ApiInterceptor(1)).build()
    }.build()
}
