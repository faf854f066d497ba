// Stand-in for the HTTP helpers imported as util.*: hands the byte-order mark on to OkHttp.
package util

import okhttp3.internal.readBomAsCharset
import okio.BufferedSource
import java.nio.charset.Charset

object HttpUtil {

    fun readCharset(source: BufferedSource, charset: Charset): Charset = source.readBomAsCharset(charset)
}
