// Views of layout activity_splash_screen used by SplashScreenActivity (written by hand: no
// compiler plugin makes kotlinx.android.synthetic accessors for current Kotlin).
package kotlinx.android.synthetic.main.activity_splash_screen

import android.app.Activity
import android.widget.Button

import io.gallafen.android.client.R

val Activity.register: Button get() = findViewById<Button>(R.id.register)!!
val Activity.have_account: Button get() = findViewById<Button>(R.id.have_account)!!
val Activity.lang: Button get() = findViewById<Button>(R.id.lang)!!
