/* Counts the recording time up in the timer text, "mm:ss", once a second while the capture is shown. */
package cubi.casa.cubicapture

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.Locale

class ScanTimer(private val cubiCapture: WeakReference<CubiCapture>, private val textTimer: TextView) {
    private val handler = Handler(Looper.getMainLooper())
    private var seconds = 0
    private val tick = object : Runnable {
        override fun run() {
            if (cubiCapture.get()?.isAdded != true) return
            seconds++
            textTimer.text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
            handler.postDelayed(this, 1000)
        }
    }

    fun startScanTimer() {
        handler.postDelayed(tick, 1000)
    }

    fun destroy() {
        handler.removeCallbacks(tick)
    }
}
