/*
 * Keeps string settings in the private "local_variables" preferences file and uses it to remember
 * the app language. getLocale returns the saved code, or when none is saved, the device language
 * if it is ru or hy and en otherwise. setLocale applies a code to both contexts' resources and
 * saves it, loadLocale chains the two, and setMapboxLanguage picks the map label field for the
 * same code.
 */
package io.gallafen.android.client.utils

import android.content.Context
import android.content.res.Configuration

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.localization.LocalizationPlugin

import io.gallafen.android.client.activities.MapsActivity
import io.gallafen.android.client.globals.Globals

import java.util.HashMap
import java.util.Locale

object SHARED_PREFERENCES {


    /**
     * apply changes the in-memory values at once and writes to disk in the background.
     */
    fun removeKeyValeFromDeviceStorage(context: Context, key: String) {
        val sharedPreferences = context.getSharedPreferences("local_variables", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
    }


    fun saveIntoDeviceStorage(context: Context, keyValue: HashMap<String, String>)
    {
        val sharedPreferences = context.getSharedPreferences("local_variables", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Only the map's first entry is written; an empty map makes first() throw
        // NoSuchElementException.
        editor.putString(keyValue.keys.first(), keyValue.values.first())
        editor.apply()
    }

    fun getFromDeviceStorage(context: Context, key: String): String
    {
         val sharedPreferences = context.getSharedPreferences("local_variables", Context.MODE_PRIVATE)
         // A missing key reads as an empty string, which getLocale treats as nothing saved.
         return sharedPreferences.getString(key, "")?:""
    }


    fun setLocale(context: Context,app_context:Context, lang: String) {
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val config = Configuration()
        config.locale = myLocale
        context.getResources()
            .updateConfiguration(config, context.resources.displayMetrics)
        app_context.getResources()
            .updateConfiguration(config, app_context.resources.displayMetrics)
        // Saving the code makes later getLocale calls return it instead of the device language.
        saveIntoDeviceStorage(context, hashMapOf(Globals.MY_LANG to lang))
    }
    fun loadLocale(context: Context,app_context: Context) {
        setLocale(context,app_context,getLocale(context))
    }
    fun getLocale(context: Context): String  {
        var lang = getFromDeviceStorage(context, Globals.MY_LANG)
        if (lang == "")
        {
            lang = "en"
            // Example: a device set to Armenian gives "hy", which is kept; French gives "fr",
            // which falls back to "en".
            val lo = context.resources.configuration.locale.language.lowercase()
            when (lo) {
                "ru" -> lang = lo
                "hy" -> lang = lo
                else -> {
                    lang = "en"
                }
            }
        }

        return lang
    }
    fun setMapboxLanguage(context: Context, style : Style, mapView : MapView)
    {
        // MapsActivity.mMapShared must already be set, since !! throws otherwise.
        val plugin = LocalizationPlugin(mapView, MapsActivity.mMapShared!!, style)
        // Armenian uses the plain name field, the label in the local language, while en and ru
        // read name_en and name_ru.
        when (getLocale(context))
        {
            "en"  ->  plugin.setMapLanguage("name_en")
            "ru" -> plugin.setMapLanguage("name_ru")
            "hy" -> plugin.setMapLanguage("name")
            else -> plugin.setMapLanguage("name_en")
        }
    }

}
