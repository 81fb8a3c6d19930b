/*
 * The record control: a SeekBar that fills from the right, drawn and touched mirrored, so its
 * start sits at the right edge of the screen and a slide to the left reaches its end.
 */
package cubi.casa.cubicapture

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

class ReversedSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {
    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(-1f, 1f, width / 2f, height / 2f)
        super.onDraw(canvas)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A copy, because the parent restores the coordinates of the event it passed down
        val mirrored = MotionEvent.obtain(event)
        mirrored.setLocation(width - event.x, event.y)
        return super.onTouchEvent(mirrored).also { mirrored.recycle() }
    }
}
