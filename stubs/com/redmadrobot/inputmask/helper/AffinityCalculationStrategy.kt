// Stand-in for redmadrobot input-mask's AffinityCalculationStrategy (not served here).
package com.redmadrobot.inputmask.helper

enum class AffinityCalculationStrategy {
    /** Affinity: characters of the text that the mask took in place, less those it dropped or had to insert. */
    WHOLE_STRING
}
