package cubi.casa.cubicapture

import android.content.Context
import com.google.ar.core.Session

class DisplayRotationHelper(private val context: Context) {
    fun onResume() {}
    fun onPause() {}
    fun onSurfaceChanged(width: Int, height: Int) {}
    fun updateSessionIfNeeded(session: Session) {}
}
