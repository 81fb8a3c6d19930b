package cubi.casa.cubicapture

import com.google.ar.core.Frame

class DriftDetection {
    fun scanDrifted(frame: Frame): Boolean = false
}
