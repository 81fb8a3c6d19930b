/*
 * Implemented by the activity that hosts ScanPlayback: it hears when the scan's video starts and
 * stops playing.
 */
package cubi.casa.cubicapture

interface ScanPlaybackListener {
    fun onIsPlayingChanged(isPlaying: Boolean)
}
