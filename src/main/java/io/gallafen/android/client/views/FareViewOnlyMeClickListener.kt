/*
 * Flips the only-me flag on each click, so any holder of the same Ref reads the latest state.
 */
package io.gallafen.android.client.views

import android.view.View

import kotlin.jvm.internal.Ref

internal class FareViewOnlyMeClickListener(val onlyMeIsChecked:Ref.BooleanRef): View.OnClickListener {

    override fun onClick(p0: View?) {
        onlyMeIsChecked.element = !onlyMeIsChecked.element
    }

}
