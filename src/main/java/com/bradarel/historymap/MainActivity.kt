/*
 * Starts the app and keeps it behind a privacy consent that is stored in preferences. First it
 * copies the saved year and label flags into Api, parks any share link from the launching intent
 * in WebApi.shareData, and logs in at once only if consent was already given. The Compose content
 * then moves from the consent dialog to the splash animation to the map screen. When the map's
 * WebView is created, it receives the enabled layers and then all settings. The page later calls
 * setMapInfo and set3DMode, which only write to shared WebApi and GlobalConfig state.
 */
package com.bradarel.historymap

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.ExploreData
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.SettingsManager
import com.bradarel.historymap.common.ShareData
import com.bradarel.historymap.common.WebApi
import com.bradarel.historymap.ui.screen.MapHomeScreen
import com.bradarel.historymap.ui.screen.PrivacyAgreementDialog
import com.bradarel.historymap.ui.screen.SplashTransitionScreen
import com.bradarel.historymap.ui.theme.HistoryMapAndroidTheme
import org.json.JSONObject

/**
 * 应用入口：首次启动先同意协议，然后启动动画、地图主页；也是地图页面的 $androidHandler
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsManager.initializeIfNeeded(this)
        val prefs = SettingsManager.getPreferences(this)
        // The year Api already holds is the fallback, so a first launch with no saved year keeps
        // it. Every label flag below defaults to off.
        Api.setYear(prefs.getInt(GlobalConfig.KEY_YEAR, Api.getYear()))
        Api.setLabelGraticule(prefs.getBoolean(GlobalConfig.KEY_GRATICULE, false))
        Api.setLabelCountry(prefs.getBoolean(GlobalConfig.KEY_COUNTRY, false))
        Api.setLabelCapital(prefs.getBoolean(GlobalConfig.KEY_CAPITAL, false))
        Api.setLabelCity(prefs.getBoolean(GlobalConfig.KEY_CITY, false))
        Api.setLabelPass(prefs.getBoolean(GlobalConfig.KEY_PASS, false))
        Api.setLabelMountain(prefs.getBoolean(GlobalConfig.KEY_MOUNTAIN, false))
        Api.setLabelRiver(prefs.getBoolean(GlobalConfig.KEY_RIVER, false))
        Api.setLabelEvent(prefs.getBoolean(GlobalConfig.KEY_EVENT, false))
        // Handles a share link that came with the launching intent. Links delivered to this
        // instance later arrive through onNewIntent.
        handleShareIntent(intent)
        val login = {
            Api.login(this, Api.getYear()) { Log.d(GlobalConfig.logTagApp, "login: ${it.optInt("ret")} ${it.optString("msg")}") }
        }
        // Without stored consent, login waits for the dialog's onAgree, so no login request is
        // made before the user agrees.
        if (prefs.getBoolean(GlobalConfig.KEY_PRIVACY_AGREED, false)) login()

        setContent {
            HistoryMapAndroidTheme {
                // agreed is read from the same preference, so a user who agreed earlier goes
                // straight to the splash. splashDone starts false on every creation, so the splash
                // plays each time the activity is created.
                var agreed by remember { mutableStateOf(prefs.getBoolean(GlobalConfig.KEY_PRIVACY_AGREED, false)) }
                var splashDone by remember { mutableStateOf(false) }
                when {
                    // Consent is written before agreed flips, so later launches skip the dialog.
                    // Flipping agreed recomposes into the splash branch.
                    !agreed -> PrivacyAgreementDialog(onAgree = {
                        prefs.edit().putBoolean(GlobalConfig.KEY_PRIVACY_AGREED, true).apply()
                        login()
                        agreed = true
                    })
                    !splashDone -> SplashTransitionScreen(onAnimationComplete = { splashDone = true })
                    else -> MapHomeScreen(onWebViewCreated = { webView ->
                        // 页面初始的标签与设置
                        mapOf(
                            "graticule" to Api.getLabelGraticule(), "country" to Api.getLabelCountry(),
                            "capital" to Api.getLabelCapital(), "city" to Api.getLabelCity(), "pass" to Api.getLabelPass(),
                            "mountain" to Api.getLabelMountain(), "river" to Api.getLabelRiver(), "event" to Api.getLabelEvent()
                        ).forEach { (type, visible) -> if (visible) WebApi.toggleLayer(webView, type, true) }
                        WebApi.changeSettings(webView, SettingsManager.getAllSettings(this))
                    })
                }
            }
        }
    }

    /**
     * A link delivered to a running instance is parked exactly as at launch, replacing any earlier
     * shareData.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    /** 分享链接（year、lng、lat、zoom）在地图打开时跳转过去 */
    private fun handleShareIntent(intent: Intent?) {
        // A link needs a data URI, the VIEW action and a year parameter, or nothing is stored.
        // Missing lng and lat fall back to "0" and a missing zoom to "1". For example,
        // ?year=1200&lng=116.4 becomes ExploreData("1200", "116.4", "0", "1").
        val uri = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        val year = uri.getQueryParameter("year") ?: return
        WebApi.shareData = ShareData(
            "explore",
            ExploreData(year, uri.getQueryParameter("lng") ?: "0", uri.getQueryParameter("lat") ?: "0", uri.getQueryParameter("zoom") ?: "1")
        )
    }

    /** 页面回报当前地图信息（saveMapInfo 的应答）：{year, lng, lat, zoom} */
    @JavascriptInterface
    fun setMapInfo(info: String) {
        // JavascriptInterface methods run on a WebView background thread, not the main thread. A
        // malformed string makes JSONObject throw, and optString turns a missing key into an empty
        // string.
        val json = JSONObject(info)
        WebApi.currLocation = ExploreData(json.optString("year"), json.optString("lng"), json.optString("lat"), json.optString("zoom"))
    }

    /** 页面切换了 2D/3D；可在任意线程调用 */
    @JavascriptInterface
    fun set3DMode(is3D: Boolean) {
        GlobalConfig.set3DMode(is3D)
    }
}
