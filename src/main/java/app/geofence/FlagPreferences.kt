/*
 * Keeps one boolean flag in a private SharedPreferences file: setFlag(true) stores the key as
 * true, while setFlag(false) removes the key instead of writing false.
 */
package app.geofence

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class FlagPreferences(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(
        PREF_NAME, Context.MODE_PRIVATE
    )

    fun setFlag(enabled: Boolean) {
        if (enabled) {
            prefs.edit { putBoolean("a1", true) }
        } else {
            prefs.edit { remove("a1") }
        }
    }

    companion object {
        private const val PREF_NAME = "YourCustomNamedPreference"
    }
}
