// Stand-in for the UI handler imported as handler.*: an android.os.Handler on the given looper.
package handler

import android.os.Handler
import android.os.Looper

class UiHandler(looper: Looper) : Handler(looper)
