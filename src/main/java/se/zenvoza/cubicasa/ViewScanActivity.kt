/*
 * Plays back a recorded scan by pointing the layout's playback fragment at the folder named in the
 * launching intent's "scanFolder" extra.
 */
package se.zenvoza.cubicasa

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import cubi.casa.cubicapture.ScanPlayback
import cubi.casa.cubicapture.ScanPlaybackListener
import se.zenvoza.R
import java.io.File

class ViewScanActivity : AppCompatActivity(), ScanPlaybackListener {
    private lateinit var scanPlayback: ScanPlayback
    private lateinit var scanFolder: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.cubi_capture_view_scan)
            //scanPlayback
            scanPlayback =
                    supportFragmentManager.findFragmentById(R.id.scanPlayback) as ScanPlayback
            // The extra must be present and a String; otherwise this throws, the catch only logs
            // it, and the fragment gets no folder.
            scanFolder = File(intent.extras!!.get("scanFolder") as String)

            scanPlayback.setScanFolder(scanFolder)
            // The fragment's own back button ends the activity the same way the system back key
            // does.
            scanPlayback.setOnBackButtonClickListener { closePlayerAndFinish() }
        } catch (error: Exception) {
           Log.d("RNCCScan VIEW_SCAN error", error.message.toString())
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        closePlayerAndFinish()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    private fun closePlayerAndFinish() {
        finish()
    }
}
