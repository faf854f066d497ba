// Stand-in for the HTTP helpers imported as util.*: hands the byte-order mark on to OkHttp.
package util

import okhttp3.internal.readBomAsCharset
import okio.BufferedSource
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

object HttpUtil {

    fun checkDuration(duration: Long, unit: TimeUnit): Int {
        val millis = unit.toMillis(duration)
        require(duration >= 0 && millis <= Int.MAX_VALUE) { "Duration out of range: $duration $unit" }
        return millis.toInt()
    }

    fun readCharset(source: BufferedSource, charset: Charset): Charset = source.readBomAsCharset(charset)
}
