// Stand-in for the logging library imported as log.*: writes to android.util.Log under one tag.
package log

import android.util.Log

object Logger {

    private const val TAG = "AppTest"

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun infoWith(format: String, arg: Any?) {
        Log.i(TAG, format.replaceFirst("{}", arg.toString()))
    }

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    fun error(msg: String, throwable: Throwable) {
        Log.e(TAG, msg, throwable)
    }
}
