// Stand-in for the Retrofit converter imported as converter.*: Retrofit's Gson converter with the converter's Gson.
package converter

import json.JsonConverter
import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

fun JsonConverterFactory(converter: JsonConverter): Converter.Factory = GsonConverterFactory.create(converter.gson)
