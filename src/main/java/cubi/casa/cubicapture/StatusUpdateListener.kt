/* Gives StatusUpdate the scan time and frame index that each logged status carries. */
package cubi.casa.cubicapture

interface StatusUpdateListener {
    fun getTime(): Float
    fun getFrameIndex(): Int
}
