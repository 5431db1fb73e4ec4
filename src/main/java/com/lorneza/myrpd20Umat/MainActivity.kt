/*
 * Hosts one web page in a WebView and shows an offline image, text and retry button when no
 * network is active. onCreate finds the views, checks connectivity through isNetworkAvailable, and
 * then either loads the login page through loadLoginPage or shows the offline views. The retry
 * button repeats that same check. loadLoginPage starts the load, turns on the swipe spinner and
 * installs a WebViewClient that stops the spinner or swaps in the offline views. Files the page
 * offers for download are handed to the system DownloadManager.
 */
package com.lorneza.myrpd20Umat

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import im.delight.android.webview.AdvancedWebView

class MainActivity : AppCompatActivity() {
    var webView: WebView? = null

    var offlineText: TextView? = null
    var retryButton: Button? = null
    var offlineImage: ImageView? = null
    var wf1: WebView? = null
    var mWebView: AdvancedWebView? = null
    var swipe: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipe = findViewById(R.id.swipe)
        offlineText = findViewById(R.id.textView)
        retryButton = findViewById(R.id.button)
        offlineImage = findViewById(R.id.imageView2)
        // wf1 and mWebView are found by the same id, so both name one view: the download listener
        // set on wf1 applies to pages loaded through mWebView.
        wf1 = findViewById(R.id.webview)
        // The offline views start hidden, and only a failed connectivity check makes them visible.
        offlineText!!.visibility = View.INVISIBLE
        retryButton!!.visibility = View.INVISIBLE
        offlineImage!!.visibility = View.INVISIBLE
        Toast.makeText(applicationContext, "Welcome To DEMO APP By DEMO TEAM", Toast.LENGTH_SHORT).show()
        mWebView = findViewById(R.id.webview)
        if (isNetworkAvailable()) {

            // The pull-to-refresh listener is attached only on an online path, either here or
            // after a successful retry.
            swipe!!.setOnRefreshListener { loadLoginPage() }
            loadLoginPage()

        }else {
            offlineImage!!.visibility = View.VISIBLE
            offlineText!!.visibility = View.VISIBLE
            retryButton!!.visibility = View.VISIBLE
        }
        // Repeats the startup branch; on success it hides the offline views, attaches the refresh
        // listener and loads the page again.
        retryButton!!.setOnClickListener {
            if (isNetworkAvailable()) {
                offlineText!!.visibility = View.INVISIBLE
                retryButton!!.visibility = View.INVISIBLE
                offlineImage!!.visibility = View.INVISIBLE
                swipe!!.setOnRefreshListener { loadLoginPage() }
                loadLoginPage()
            }else {
                offlineImage!!.visibility = View.VISIBLE
                offlineText!!.visibility = View.VISIBLE
                retryButton!!.visibility = View.VISIBLE
            }
        }
        wf1!!.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            // DownloadManager takes only http(s) URLs.
            if (!URLUtil.isNetworkUrl(url)) return@setDownloadListener
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)
            // Sends the WebView's cookies for this URL, so the download request carries the same
            // session as the page.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.allowScanningByMediaScanner()
            // This is the same name used for the title; the file is saved under the app-specific
            // external Downloads directory.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        }

    }

    fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        if (errorCode == 404) {
            Toast.makeText(applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each call installs a new WebViewClient that replaces the previous one. The spinner turned on
     * here is turned off by onPageFinished, or by onReceivedError when the network is still up.
     */
    private fun loadLoginPage() {
        this.mWebView!!.loadUrl("https://app.example/login.php")
        swipe!!.isRefreshing = true
        mWebView!!.setWebViewClient(object : WebViewClient() {
            // Online, stop the spinner for pull-to-refresh to retry; otherwise show the offline views
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (isNetworkAvailable()) {
                    offlineText?.visibility = View.INVISIBLE
                    retryButton?.visibility = View.INVISIBLE
                    offlineImage?.visibility = View.INVISIBLE
                    swipe!!.setOnRefreshListener { loadLoginPage() }
                    swipe!!.isRefreshing = false
                }else {
                    offlineImage?.visibility = View.VISIBLE
                    offlineText?.visibility = View.VISIBLE
                    retryButton?.visibility = View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipe!!.isRefreshing = false
            }
        })

    }

    /**
     * Back closes the activity outright rather than stepping back through the WebView's history;
     * the lint check is suppressed because super is not called.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        finish()
    }

    /**
     * activeNetworkInfo is null when there is no default network, so the result is true only when
     * a network exists and reports itself connected. It does not test whether the site is
     * reachable.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }
}
