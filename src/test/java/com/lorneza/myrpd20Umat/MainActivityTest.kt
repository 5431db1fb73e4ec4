/*
 * Robolectric tests that start MainActivity as the launcher would and check its WebView page
 * loads, offline screen, pull-to-refresh, WebViewClient callbacks, downloads, back button and
 * error toasts. Connectivity is switched by setting the shadow ConnectivityManager's active
 * network to the captured default or to null. Each test sets connectivity before launching a fresh
 * activity. Helpers read state from the shadow WebView.
 */
package com.lorneza.myrpd20Umat

import android.app.DownloadManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.view.View.*
import android.webkit.CookieManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Captured at construction so that online(true) can restore the default network later.
    private val network = cm.activeNetworkInfo
    private val login = "https://app.example/login.php"

    private fun online(on: Boolean) = shadowOf(cm).setActiveNetworkInfo(if (on) network else null)

    // As the launcher starts it, through the manifest's filter.
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup().get()

    // single() throws unless all three views share one visibility, so this also asserts that they
    // show and hide together.
    private fun MainActivity.offlineViews() = listOf(offlineImage!!, offlineText!!, retryButton!!).map { it.visibility }.distinct().single()
    private fun MainActivity.loaded() = shadowOf(mWebView).lastLoadedUrl
    private fun MainActivity.client() = shadowOf(mWebView).webViewClient
    private fun MainActivity.assertLoads(action: () -> Unit) {
        // Resetting the page and the spinner first means the later asserts prove that the action
        // itself reloaded the page and started refreshing.
        mWebView!!.loadUrl("about:blank")
        swipe!!.isRefreshing = false
        action()
        assertEquals(login, loaded())
        assertTrue(swipe!!.isRefreshing)
    }

    @Test fun launchOnline() = launch().run {
        assertEquals("Welcome To DEMO APP By DEMO TEAM", getTextOfLatestToast())
        assertEquals(login, loaded())
        assertEquals(INVISIBLE, offlineViews())
    }

    // Connectivity is turned off before launch, so the activity starts with no network.
    @Test fun launchOfflineThenRetry() = online(false).let { launch() }.run {
        assertEquals(VISIBLE, offlineViews())
        retryButton!!.performClick()
        // A retry while still offline keeps the offline views and loads nothing.
        assertEquals(VISIBLE, offlineViews())
        assertNull(loaded())
        online(true)
        assertLoads { retryButton!!.performClick() }
        assertEquals(INVISIBLE, offlineViews())
    }

    @Test fun pullToRefresh() {
        // Reflection is used because SwipeRefreshLayout exposes no getter for its refresh
        // listener.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        launch().run { assertLoads { (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() } }
        online(false)
        // An activity launched offline registers no refresh listener at all.
        assertNull(listener.get(launch().swipe))
    }

    @Test fun webViewClient() = launch().run {
        client().onPageFinished(mWebView!!, login)
        assertFalse(swipe!!.isRefreshing)
        swipe!!.isRefreshing = true
        // While online, an error only stops the spinner. After going offline, the same error shows
        // the offline views.
        client().onReceivedError(mWebView!!, -2, "server down", login)
        assertFalse(swipe!!.isRefreshing)
        online(false)
        client().onReceivedError(mWebView!!, -2, "offline", login)
        assertEquals(VISIBLE, offlineViews())
    }

    @Test fun downloadLinks() = launch().run {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        val url = "https://app.example/get?id=7"
        // Calls the listener registered on wf1 directly, as the WebView would for a download link.
        val start = shadowOf(wf1).downloadListener::onDownloadStart
        CookieManager.getInstance().setCookie(url, "session=7")
        start(url, "Agent", "attachment; filename=\"data.csv\"", "text/csv", 10)
        val file = Uri.fromFile(File(getExternalFilesDir(DIRECTORY_DOWNLOADS), "data.csv"))
        // The expected request carries the URL, the MIME type, and cookie and User-Agent headers.
        // Its title comes from the Content-Disposition filename, and it is saved in the app's
        // external Downloads folder.
        assertEquals(listOf(Uri.parse(url), "text/csv", listOf("cookie" to "session=7", "User-Agent" to "Agent"),
            "Downloading file...", "data.csv", file, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED),
            shadowOf(dm.getRequest(0)).run { listOf(uri, mimeType,
                requestHeaders.map { it.first to it.second }, description, title, destination, notificationVisibility) })
        assertEquals("Downloading File", getTextOfLatestToast())
        // A data: URL is not queued, so the count stays at 1.
        start("data:text/plain,hi", "Agent", null, "text/plain", 2)
        assertEquals(1, dm.requestCount)
    }

    @Test fun backCloses() = launch().run {
        // Even with history to go back to, back finishes the activity.
        shadowOf(mWebView).setCanGoBack(true)
        onBackPressed()
        assertTrue(isFinishing)
    }

    @Test fun activityErrorToastOn404Only() = launch().run {
        // A 500 adds no toast to the welcome one, while a 404 shows the download toast text.
        onReceivedError(mWebView!!, 500, null, null)
        assertEquals(1, shownToastCount())
        onReceivedError(mWebView!!, 404, null, null)
        assertEquals("Downloading File", getTextOfLatestToast())
    }
}
