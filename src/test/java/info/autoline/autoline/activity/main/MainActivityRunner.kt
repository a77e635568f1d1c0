package info.autoline.autoline.activity.main

import android.widget.TextView

import info.autoline.autoline.activity.main.view.AutolineWebView

import net.agriline.agriline.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the program: launches MainActivity under Robolectric, the Android host here, and prints
 * what it shows. Run with `mvn test -Dtest=MainActivityRunner`.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityRunner {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A dialog means startup stopped early, as with the no-connection dialog, so no page was
        // loaded.
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null) {
            println("Dialog: " + dialog.findViewById<TextView>(android.R.id.message).text)
        } else {
            // Robolectric's WebView renders nothing. Its shadow only records the URL it was asked
            // to load.
            println("Loaded: " + shadowOf(activity.findViewById<AutolineWebView>(R.id.webView)).lastLoadedUrl)
        }
    }
}
