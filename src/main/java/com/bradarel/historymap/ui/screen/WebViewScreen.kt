/*
 * Hosts one WebView in Compose, configures it once and passes the same instance to the caller
 * through onWebViewCreated. Touches go to a GestureDetector that reports single taps through
 * onWebViewClicked, and the WebView still handles every event itself. Requests under
 * GlobalConfig.urlHost are served from app assets, except the map paths, which load normally.
 * After each page finishes, the element with id explore is sized to the window's inner height.
 */
package com.bradarel.historymap.ui.screen

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.bradarel.historymap.MainActivity
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.Utils
import java.io.InputStream

@Composable
fun WebViewScreen(url: String, onWebViewCreated: (WebView) -> Unit, onWebViewClicked: () -> Unit = {}) {
    val context = LocalContext.current
    // Kept in remember so recomposition reuses this instance; the AndroidView factory below
    // configures it rather than building a new view.
    val webView = remember { WebView(context) }

    val gestureDetector = remember {
        GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                Log.d(GlobalConfig.logTagWebView, "WebView被点击")
                onWebViewClicked()
                // The touch listener ignores onTouchEvent's result, so this return value has no
                // effect on event delivery.
                return false
            }
        })
    }

    // Keyed on Unit, so the caller gets the WebView once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        Log.d(GlobalConfig.logTagWebView, "WebViewScreen onWebViewCreated")
        onWebViewCreated(webView)
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 使用 AndroidView 承载 WebView
        AndroidView(factory = { context ->
            webView.apply {
                // 允许 WebView 使用 JavaScript
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowUniversalAccessFromFileURLs = false
                settings.allowFileAccessFromFileURLs = false
                (context as? MainActivity)?.let { addJavascriptInterface(it, "\$androidHandler") }

                this.setOnTouchListener { view, event ->
                    gestureDetector.onTouchEvent(event)
                    // Calling performClick on ACTION_UP keeps accessibility click handling, and
                    // returning false lets the WebView still scroll and follow links.
                    if (event.action == MotionEvent.ACTION_UP) {
                        view.performClick()
                    }
                    return@setOnTouchListener false // 总是返回False 兼容原有事件处理
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // This runs after every page load; if no element has id explore, the
                        // script fails inside the page and nothing changes.
                        webView.evaluateJavascript(
                            "(function() {\n" +
                                    "    // 页面价值完成后设置地图高度\n" +
                                    "    document.getElementById('explore').style.height = window.innerHeight + 'px';\n" +
                                    "})();",
                            null
                        )
                    }

                    override fun shouldInterceptRequest(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): WebResourceResponse? {
                        // The query string is dropped so the asset path matches, e.g. host +
                        // "explore/a.js?v=2" becomes host + "explore/a.js". A null request turns
                        // into the string "null", which matches no rule and gets default handling.
                        val url = request?.url.toString().substringBefore("?")
                        Log.d(GlobalConfig.logTagWebView, "拦截请求: $url")

                        // 地图资源不拦截，交由默认处理
                        if (url.contains(GlobalConfig.mapPath) || url.contains(GlobalConfig.mapPath3d)) {
                            // Map paths are checked first so they stay on the network even when
                            // they sit under urlHost.
                            return super.shouldInterceptRequest(view, request)
                        }

                        // 站点资源替换为本地 assets 文件
                        if (url.startsWith(GlobalConfig.urlHost)) {
                            var localUrl = url.replace(GlobalConfig.urlHost, GlobalConfig.localPrefix)

                            // A doubled segment is collapsed, e.g.
                            // "rawfile/explore/explore/index.html" becomes
                            // "rawfile/explore/index.html".
                            if (localUrl.startsWith("rawfile/explore/explore")) {
                                localUrl = localUrl.replaceFirst("rawfile/explore/explore", "rawfile/explore")
                            }

                            Log.d(GlobalConfig.logTagWebView, "加载的本地文件路径 url: $localUrl")
                            val assets = context.assets
                            try {
                                val inputStream: InputStream = assets.open(localUrl)
                                // Every asset is served with the UTF-8 charset, whatever MIME type
                                // Utils.getMimeType returns.
                                val mimeType = Utils.getMimeType(localUrl)
                                return WebResourceResponse(mimeType, "UTF-8", inputStream)
                            } catch (e: Exception) {
                                Log.e(GlobalConfig.logTagWebView, "未找到文件: $localUrl", e)
                                // Returning null makes the WebView load the original URL itself,
                                // so a missing asset falls back to the network.
                                return null
                            }
                        }
                        return super.shouldInterceptRequest(view, request)
                    }
                }
                // The factory runs only once, so a later change to url does not reload the page.
                loadUrl(url)
            }
        }, modifier = Modifier.fillMaxSize())
    }
}
