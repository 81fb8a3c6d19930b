/*
 * Turns the record control into a button before recording and a slide-to-stop slider while
 * recording: a tap before enableSlider starts recording, a slide released at the end stops it,
 * and a slide released short of the end springs back to the start.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout

class RecordButtonSlider(context: Context, private val listener: SliderListener,
                         private val seekBar: ReversedSeekBar, private val shimmer: ShimmerFrameLayout,
                         private val sliderText: TextView, private val sliderBackground: ImageView) {
    interface SliderListener {
        fun sliderDone()
        fun startRecordingPress()
    }

    private var sliding = false

    init {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Before recording the control is a button: its thumb stays at the start
                if (!sliding) {
                    bar.progress = 0
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                when {
                    !sliding -> listener.startRecordingPress()
                    bar.progress == bar.max -> listener.sliderDone()
                    else -> bar.setProgress(0, true)
                }
            }
        })
    }

    fun enableSlider() {
        sliding = true
        sliderBackground.visibility = View.VISIBLE
        sliderText.visibility = View.VISIBLE
        shimmer.visibility = View.VISIBLE
        shimmer.startShimmer()
    }

    fun resetSlider() {
        seekBar.progress = 0
    }
}
