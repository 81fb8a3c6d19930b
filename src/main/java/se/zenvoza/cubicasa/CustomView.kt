/*
 * A FrameLayout subclass offering only the single-Context constructor, adding no behaviour.
 */
package se.zenvoza.cubicasa

import android.content.Context
import android.widget.FrameLayout

class CustomView: FrameLayout {

  constructor(context: Context) : super(context) {

  }
}
