package cubi.casa.cubicapture

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class ReversedSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs)
