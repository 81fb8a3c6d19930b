package cubi.casa.cubicapture

import android.app.Activity

object FullScreenHelper {
    fun setFullScreenOnWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
}
