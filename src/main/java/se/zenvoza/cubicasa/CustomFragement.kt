/*
 * The fragment that the create command puts into a React Native view; its view is a CustomView,
 * which the view manager lays out at the width and height props.
 */
package se.zenvoza.cubicasa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class CustomFragement : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CustomView(requireContext())
}
