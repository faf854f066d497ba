// Stand-in for the JSON library imported as json.*: hands the work on to Gson.
package json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

class JsonConverter(val gson: Gson = Gson()) {

    fun <T> fromJson(json: String?, type: Type): T = gson.fromJson(json, type)

    fun toJson(obj: Any?): String = gson.toJson(obj)
}

class JsonConverterBuilder {

    // 1 serializes null fields
    var serializationMode = 0

    fun create() = JsonConverter(GsonBuilder().apply { if (serializationMode == 1) serializeNulls() }.create())
}
