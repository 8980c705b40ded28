// Views of layout custom_view used by views/DynamicView (written by hand: no compiler plugin
// makes kotlinx.android.synthetic accessors for current Kotlin).
package kotlinx.android.synthetic.main.custom_view.view

import android.view.View
import android.widget.Button
import android.widget.CheckBox

import io.gallafen.android.client.R

val View.custom_view_cb: CheckBox get() = findViewById<CheckBox>(R.id.custom_view_cb)!!
val View.custom_view_ok: Button get() = findViewById<Button>(R.id.custom_view_ok)!!
