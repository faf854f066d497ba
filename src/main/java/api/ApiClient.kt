/*
 * Turns a configured domain string into a Retrofit client: normalizeUrl trims and validates it,
 * and buildClient uses the result plus one slash as base URL, with Gson conversion and one
 * IOException retry per call.
 */
package api

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI

object ApiClient {

    // Trimmed, without trailing slashes, https:// added when asked; "" unless one valid http(s) URL
    fun normalizeUrl(url: String?, addScheme: Boolean): String {
        // Example: " api.example.com// " becomes "api.example.com".
        var value = url.orEmpty().trim().trimEnd('/')
        if (addScheme && !value.contains("://")) value = "https://$value"
        val uri = runCatching { URI(value) }.getOrNull()
        return if (uri?.host != null && uri.scheme in listOf("http", "https")) value else ""
    }

    /**
     * A rejected URL normalizes to "", so the base URL becomes "/", which Retrofit's baseUrl
     * rejects with IllegalArgumentException.
     */
    fun buildClient(url: String?): Retrofit = Retrofit.Builder()
        .baseUrl("${normalizeUrl(url, true)}/")
        .addConverterFactory(GsonConverterFactory.create(Gson()))
        .callFactory(OkHttpClient.Builder().addInterceptor(ApiInterceptor(1)).build())
        .build()
}
