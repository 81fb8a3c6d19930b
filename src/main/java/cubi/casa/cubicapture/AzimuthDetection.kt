package cubi.casa.cubicapture

import android.content.Context
import android.view.WindowManager
import org.json.JSONArray

class AzimuthDetection(private val context: Context, private val windowManager: WindowManager,
                       private val statusUpdate: StatusUpdate?, private val listener: AzimuthListener) {
    interface AzimuthListener {
        fun getFrameNumber(): Int
    }

    val locationPointsArray = JSONArray()
    var locationServicesOn = false
        private set

    fun startUpdating() {}
    fun stop() {}
    fun saveNextValue() {}
}
