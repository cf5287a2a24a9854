package com.solroren.lm.wmsmobile.utilities

import android.view.animation.AlphaAnimation
import android.view.animation.Animation

object MyAnimationUtils {

    /** Fades a view out over 500 ms, as res/anim/fade_out does. */
    fun fadeOut(): Animation = AlphaAnimation(1f, 0f).apply { duration = 500 }
}
