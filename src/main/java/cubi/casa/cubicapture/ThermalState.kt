/* Reports each change of the device's thermal status (API 29+) as a status, until destroyed. */
package cubi.casa.cubicapture

import android.content.Context
import android.os.PowerManager

class ThermalState(context: Context, private val statusUpdate: StatusUpdate?) {
    /**
     * The thermal listener calls need API 29.
     */
    private val powerManager = context.getSystemService(PowerManager::class.java)
    /**
     * Status 0 to 6 maps to a name, from none to shutdown. Any other value is written as its
     * number.
     */
    private val listener = PowerManager.OnThermalStatusChangedListener { status ->
        val name = listOf("none", "light", "moderate", "severe", "critical", "emergency", "shutdown")
            .getOrElse(status) { "$status" }
        // Severe (3) and above are logged as errors; lower levels as info.
        statusUpdate?.sendStatusUpdate(StatusCode.THERMAL_STATUS.code, "${StatusCode.THERMAL_STATUS.description} $name",
            if (status >= PowerManager.THERMAL_STATUS_SEVERE) LogLevel.ERROR else LogLevel.INFO)
    }

    init {
        // Registered on construction, so each instance must be destroyed to unregister it.
        powerManager.addThermalStatusListener(listener)
    }

    fun destroy() {
        powerManager.removeThermalStatusListener(listener)
    }
}
