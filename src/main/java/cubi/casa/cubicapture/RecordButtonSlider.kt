package cubi.casa.cubicapture

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout

class RecordButtonSlider(private val context: Context, private val listener: SliderListener,
                         private val seekBar: ReversedSeekBar, private val shimmer: ShimmerFrameLayout,
                         private val sliderText: TextView, private val sliderBackground: ImageView) {
    interface SliderListener {
        fun sliderDone()
        fun startRecordingPress()
    }

    fun enableSlider() {}
    fun resetSlider() {}
}
