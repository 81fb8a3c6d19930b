/*
 * Plays a recorded scan: the video.mp4 of the folder given to setScanFolder, in a VideoView, with
 * a back button. The host activity, a ScanPlaybackListener, hears when playing starts and stops.
 * The folder and the back listener may be set before the view exists; the video opens on start.
 */
package cubi.casa.cubicapture

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import java.io.File

class ScanPlayback : Fragment() {
    private var scanFolder: File? = null
    private var onBackButtonClick: () -> Unit = {}
    private lateinit var videoView: VideoView

    fun setScanFolder(scanFolder: File) {
        this.scanFolder = scanFolder
    }

    fun setOnBackButtonClickListener(listener: () -> Unit) {
        onBackButtonClick = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.scan_playback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.playbackBackButton).setOnClickListener { onBackButtonClick() }
        videoView = view.findViewById(R.id.playbackVideo)
        videoView.setOnPreparedListener {
            videoView.start()
            playingChanged(true)
        }
        videoView.setOnCompletionListener { playingChanged(false) }
    }

    override fun onStart() {
        super.onStart()
        scanFolder?.let { videoView.setVideoPath(File(it, "video.mp4").path) }
    }

    override fun onStop() {
        super.onStop()
        val wasPlaying = videoView.isPlaying
        videoView.stopPlayback()
        if (wasPlaying) playingChanged(false)
    }

    private fun playingChanged(isPlaying: Boolean) =
        (activity as ScanPlaybackListener).onIsPlayingChanged(isPlaying)
}
