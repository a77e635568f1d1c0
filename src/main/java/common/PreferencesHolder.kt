package common

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences file, shared by the activity and the web view (`last_host`,
 * `fcm_reg_token`).
 */
class PreferencesHolder private constructor(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    companion object {
        private var instance: PreferencesHolder? = null

        // Synchronized so that two threads cannot build two holders. The application context is
        // kept, so no activity is held.
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PreferencesHolder =
                instance ?: PreferencesHolder(context.applicationContext).also { instance = it }
    }
}
