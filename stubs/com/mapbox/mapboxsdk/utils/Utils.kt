// Stand-in for the Mapbox Maps SDK 9 utilities BitmapUtils and ColorUtils (the SDK as a whole is a
// native renderer that cannot load on the JVM).
package com.mapbox.mapboxsdk.utils

import android.content.Context
import android.graphics.drawable.Drawable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object BitmapUtils {
    @JvmStatic
    fun getDrawableFromRes(context: Context, drawableRes: Int): Drawable? = context.getDrawable(drawableRes)
}

object ColorUtils {
    /** An ARGB int as the style's "rgba(r, g, b, a)" string, alpha from 0 to 1. */
    @JvmStatic
    fun colorToRgbaString(color: Int): String {
        val alpha = DecimalFormat("#.###", DecimalFormatSymbols(Locale.US)).format(((color shr 24) and 0xFF) / 255.0)
        return "rgba(${(color shr 16) and 0xFF}, ${(color shr 8) and 0xFF}, ${color and 0xFF}, $alpha)"
    }
}
