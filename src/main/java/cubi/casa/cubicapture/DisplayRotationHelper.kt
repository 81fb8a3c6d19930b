/*
 * Tracks the display's rotation and the GL viewport's size, and tells the ARCore session the new
 * display geometry when either changed, so the camera image fits the screen.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.WindowManager
import com.google.ar.core.Session

class DisplayRotationHelper(context: Context) : DisplayManager.DisplayListener {
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    @Suppress("DEPRECATION")
    private val display = context.getSystemService(WindowManager::class.java).defaultDisplay
    @Volatile private var changed = false
    private var width = 0
    private var height = 0

    fun onResume() {
        displayManager.registerDisplayListener(this, null)
    }

    fun onPause() {
        displayManager.unregisterDisplayListener(this)
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        this.width = width
        this.height = height
        changed = true
    }

    fun updateSessionIfNeeded(session: Session) {
        if (changed) {
            session.setDisplayGeometry(display.rotation, width, height)
            changed = false
        }
    }

    override fun onDisplayChanged(displayId: Int) {
        changed = true
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}
}
