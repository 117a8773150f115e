/*
 * Sends commands from the app to a map page running in a WebView by posting JSON messages into the
 * page's window, and holds some app-wide state beside them. Each public command builds an object
 * with an action name and a content field, then passes it to sendMsg, which runs
 * window.postMessage through evaluateJavascript. Commands take the target WebView as a parameter
 * rather than reading the weakly held webView property.
 */
package com.bradarel.historymap.common

import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.json.JSONObject

object WebApi {

    /**
     * Held weakly so this singleton does not keep a destroyed WebView and its Activity alive; the
     * getter returns null once the view is collected or cleared.
     */
    private var webViewRef: WeakReference<WebView>? = null

    var webView: WebView?
        get() = webViewRef?.get()
        set(value) {
            webViewRef = value?.let { WeakReference(it) }
        }

    fun clearWebView() {
        webViewRef?.clear()
        webViewRef = null
    }

    var shareData: ShareData? = null

    fun rotate(webView: WebView) {
        val msg = JSONObject()
        msg.put("action", "roate")
        msg.put("content", "")
        sendMsg(webView, msg)
    }

    fun flip3d(webView: WebView) {
        val msg = JSONObject()
        msg.put("action", "flip3d")
        msg.put("content", "")
        sendMsg(webView, msg)
    }

    fun showTutorial(webView: WebView) {
        val msg = JSONObject()
        msg.put("action", "showTutorial")
        msg.put("content", "")
        sendMsg(webView, msg)
    }

    fun changeBaseLayer(webView: WebView, type: String) {
        val data = JSONObject()
        data.put("type", type)

        val msg = JSONObject()
        msg.put("action", "onChangeBaseLayer")
        // content carries the payload as a JSON string, not a nested object, so the page must
        // parse it a second time; the commands without a payload send an empty string instead.
        msg.put("content", data.toString())
        sendMsg(webView, msg)
    }

    fun toggleLayer(webView: WebView, type: String, isVisible : Boolean) {
        val data = JSONObject()
        data.put("type", type)
        data.put("isVisible", isVisible)

        val msg = JSONObject()
        msg.put("action", "onToggleLayer")
        msg.put("content", data.toString())
        sendMsg(webView, msg)
    }

    fun changeYear(webView: WebView, yearData: String) {
        val msg = JSONObject()
        msg.put("action", "onChangeYear")
        msg.put("content", yearData)
        sendMsg(webView, msg)
    }

    fun changeSettings(webView: WebView, settings: Map<String, Any>) {
        val data = JSONObject()

        // Only Float and Boolean stay typed in the JSON; everything else becomes text, so an Int 3
        // arrives as "3" and a Double 1.5 as "1.5".
        settings.forEach { (key, value) ->
            when (value) {
                is Float -> data.put(key, value) // 处理 Float 类型
                is Boolean -> data.put(key, value) // 处理 Boolean 类型
                else -> data.put(key, value.toString()) // 其他类型转为字符串
            }
        }

        val msg = JSONObject()
        msg.put("action", "onChangeSettings")
        msg.put("content", data.toString())
        sendMsg(webView, msg)
    }

    fun flyTo(webView: WebView, x: String, y: String, zoom: Int) {
        val data = JSONObject()
        data.put("x", x)
        data.put("y", y)
        data.put("zoom", zoom)

        val msg = JSONObject()
        msg.put("action", "onFlyTo")
        msg.put("content", data.toString())
        sendMsg(webView, msg)
    }

    fun changeTo(webView: WebView, lng: String, lat: String, zoom: Int) {
        val data = JSONObject()
        data.put("lng", lng)
        data.put("lat", lat)
        data.put("zoom", zoom)

        val msg = JSONObject()
        msg.put("action", "onChangeLoc")
        msg.put("content", data.toString())
        sendMsg(webView, msg)
    }

    private fun sendMsg(webView: WebView, message: JSONObject) {
        // JSONObject.toString yields a JSON object literal, which is also valid JavaScript, so it
        // can be placed straight into the script; the '*' target origin puts no restriction on the
        // receiving window's origin.
        val script = "window.postMessage(${message}, '*')"
        Log.d(GlobalConfig.logTagWebView, "Sending message to web: $message")
        webView.evaluateJavascript(script) { result ->
            Log.d(GlobalConfig.logTagWebView, "Message sent result: $result")
        }
    }

    /**
     * Calls window.saveMapInfo directly instead of going through postMessage; the logged result is
     * that call's return value as serialized by evaluateJavascript.
     */
    fun saveMapInfo(webView: WebView) {
        Log.d(GlobalConfig.logTagWebView, "saveMapInfo")
        webView.evaluateJavascript("window.saveMapInfo()") { result ->
            Log.d(GlobalConfig.logTagWebView, "saveMapInfo result: $result")
        }
    }

    var currLocation: ExploreData = ExploreData("0","116","39","1")
}
