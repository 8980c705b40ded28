// Views of layout alert_title_msg used by views/AlertTitleMsgRunnable (written by hand: no
// compiler plugin makes kotlinx.android.synthetic accessors for current Kotlin).
package kotlinx.android.synthetic.main.alert_title_msg.view

import android.view.View
import android.widget.Button
import android.widget.TextView

import io.gallafen.android.client.R

val View.alert_title_msg_title_tv: TextView get() = findViewById<TextView>(R.id.alert_title_msg_title_tv)!!
val View.alert_title_msg_msg_tv: TextView get() = findViewById<TextView>(R.id.alert_title_msg_msg_tv)!!
val View.alert_title_msg_btn: Button get() = findViewById<Button>(R.id.alert_title_msg_btn)!!
