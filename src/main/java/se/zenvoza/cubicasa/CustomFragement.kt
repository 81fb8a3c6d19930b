package se.zenvoza.cubicasa

import androidx.fragment.app.Fragment

class CustomFragement : Fragment()
