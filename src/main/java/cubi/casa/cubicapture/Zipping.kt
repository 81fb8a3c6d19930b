package cubi.casa.cubicapture

import android.content.Context
import android.widget.TextView
import org.json.JSONArray
import java.io.File
import java.io.OutputStream
import java.lang.ref.WeakReference

class Zipping(private val cubiCapture: WeakReference<CubiCapture>?, private val statusUpdate: StatusUpdate?,
              private val listener: ZippingListener?) {
    interface ZippingListener {
        fun getZippingStatus(code: Int)
    }

    var maxIndex = -1
        private set

    fun setMaxIndex(index: Int) { maxIndex = index }
    fun setFirstTimestamp(timestamp: Int) {}
    fun writeArkitData(oStream: OutputStream, frameDataArray: JSONArray, depthTimestamps: List<Int>?,
                       hasDepthFrames: Boolean, autoZipping: Boolean, context: Context, phoneMarketName: String,
                       sdkVersionName: String, spaceLabelsArray: JSONArray?, locationPointsArray: JSONArray?,
                       percentageText: TextView, framesToArkit: Int, dataVersion: Int, feedbackEvents: JSONArray?,
                       trueNorth: TrueNorth, speechRecognitionEnabled: Boolean, locationServices: String,
                       scanLogs: JSONArray?) {}
    fun prepareScanForZipping(hasDepthFrames: Boolean, orderInfo: String, scanFolder: File, suite: String,
                              autoZipping: Boolean) {}
    fun getZipFile(scanFolderPath: String): File = TODO()
}
