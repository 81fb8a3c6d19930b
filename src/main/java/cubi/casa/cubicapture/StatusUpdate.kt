/*
 * Passes every status to the host and into the current scan log. The host hears it on the main
 * thread, in the order sent, since it may finish its activity on a status.
 */
package cubi.casa.cubicapture

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

class StatusUpdate(private val callback: CubiEventListener?, private val listener: StatusUpdateListener) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var scanLog: ScanLog? = null

    fun setScanLog(scanLog: ScanLog) {
        this.scanLog = scanLog
    }

    fun sendStatusUpdate(statusCode: StatusCode) {
        sendStatusUpdate(statusCode.code, statusCode.description, statusCode.logLevel)
    }

    fun sendStatusUpdate(code: Int, description: String, logLevel: LogLevel) {
        Log.d("CubiCapture", "status $code: $description")
        scanLog?.addLog(code, description, logLevel, listener.getTime(), listener.getFrameIndex())
        onMainThread { callback?.getStatus(code, description) }
    }

    fun sendFile(code: Int, file: File) {
        onMainThread { callback?.getFile(code, file) }
    }

    private fun onMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
