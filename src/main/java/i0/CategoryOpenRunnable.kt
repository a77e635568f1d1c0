package i0

import info.autoline.autoline.activity.main.view.AutolineWebView

/**
 * Stores the web view's current page as the category that a stale restore reopens.
 */
class CategoryOpenRunnable(private val webView: AutolineWebView) : Runnable {
    override fun run() {
        // A null url leaves the previous category in place.
        webView.url?.let { webView.lastCategoryUrl = it }
    }
}
