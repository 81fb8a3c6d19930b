package cubi.casa.cubicapture

import androidx.fragment.app.Fragment
import java.io.File

class ScanPlayback : Fragment() {
    fun setScanFolder(scanFolder: File) {}
    fun setOnBackButtonClickListener(listener: () -> Unit) {}
}
