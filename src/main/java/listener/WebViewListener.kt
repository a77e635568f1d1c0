/*
 * Carries the web view's requests to the activity: events go to the activity's analytics, intents
 * are started from the activity, and page progress drives the progress bar, which is made visible
 * on every update.
 */
package listener

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.activity.main.view.AutolineWebView

import net.agriline.agriline.R

/**
 * Joins the web view to its activity: analytics, the progress bar and the activities it starts.
 */
class WebViewListener(private val activity: MainActivity) : AutolineWebView.Listener {

    override fun logFirebaseEvent(name: String, bundle: Bundle) {
        activity.analytics.logEvent(name, bundle)
    }

    override fun onProgress(progress: Int) {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        progressBar.progress = progress
        // At 100 the pending runnable is posted, not run, so it executes on a later main-looper
        // pass after this callback returns.
        if (progress == 100) {
            activity.handler.post(activity.pendingRunnable)
        }
    }

    override fun openInBrowser(intent: Intent) {
        activity.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        activity.startActivityForResult(intent, requestCode)
    }
}
