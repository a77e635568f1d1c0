package startup

import android.content.Context

import com.google.firebase.FirebaseApp

/**
 * Initializes Firebase before the activity asks for its services.
 */
object StartupInitializer {
    fun initialize(context: Context) {
        // This must run before FirebaseAnalytics or FirebaseMessaging getInstance, which need the
        // default app.
        FirebaseApp.initializeApp(context)
    }
}
