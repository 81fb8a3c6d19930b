package cubi.casa.cubicapture

import android.widget.TextView
import java.lang.ref.WeakReference

class ScanTimer(private val cubiCapture: WeakReference<CubiCapture>, private val textTimer: TextView) {
    fun startScanTimer() {}
    fun destroy() {}
}
