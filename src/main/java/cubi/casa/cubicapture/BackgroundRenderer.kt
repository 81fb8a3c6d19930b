package cubi.casa.cubicapture

import android.content.Context
import com.google.ar.core.Frame

class BackgroundRenderer {
    var textureId = -1
        private set

    fun createOnGlThread(context: Context) {}
    fun draw(frame: Frame) {}
}
