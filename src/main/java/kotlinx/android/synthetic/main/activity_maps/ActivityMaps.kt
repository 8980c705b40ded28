// Views of layout activity_maps used through this import by MapsActivity (written by hand: no
// compiler plugin makes kotlinx.android.synthetic accessors for current Kotlin).
package kotlinx.android.synthetic.main.activity_maps

import android.app.Activity
import android.widget.RelativeLayout
import android.widget.TextView

import io.gallafen.android.client.R

val Activity.driver_info_time: TextView get() = findViewById<TextView>(R.id.driver_info_time)!!
val Activity.driver_info_lay: RelativeLayout get() = findViewById<RelativeLayout>(R.id.driver_info_lay)!!
