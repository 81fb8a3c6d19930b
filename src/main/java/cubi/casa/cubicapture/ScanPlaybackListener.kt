package cubi.casa.cubicapture

interface ScanPlaybackListener {
    fun onIsPlayingChanged(isPlaying: Boolean)
}
