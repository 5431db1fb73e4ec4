// Stand-in for the AdvancedWebView library, which no registry serves: a plain WebView.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A plain WebView, whereas the library's version adds listener callbacks.
 */
class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
