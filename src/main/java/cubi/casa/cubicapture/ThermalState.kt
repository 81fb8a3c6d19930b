package cubi.casa.cubicapture

import android.content.Context

class ThermalState(context: Context, private val statusUpdate: StatusUpdate?) {
    fun destroy() {}
}
