// Stand-in for the autoimageslider library written for this app: how the slider's page indicator moves.
package com.smarteist.autoimageslider.IndicatorView.animation.type

enum class IndicatorAnimationType {
    /** The selected dot stretches towards the next one and then pulls its tail after it. */
    WORM
}
