/*
 * Unit tests for GlobalConfig, SettingsManager, SearchHistoryManager, Utils and WebApi, with no
 * server involved. The 3D mode and its listener are process-wide state, so reset3D clears the
 * listener and turns the mode off after every test. The SM2 test decrypts Utils.sm2Encrypt's
 * output with BouncyCastle's engine, which checks both the key handling and the ciphertext layout.
 */
package com.bradarel.historymap.common

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.util.encoders.Hex
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger

@RunWith(RobolectricTestRunner::class)
class CommonTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset3D() {
        // The listener is cleared first so the reset itself is not reported to it.
        GlobalConfig.onIs3DModeChanged = null
        GlobalConfig.set3DMode(false)
    }

    @Test
    fun set3DModeNotifiesOnlyOnChangeAndPostsFromOtherThreads() {
        val seen = mutableListOf<Boolean>()
        GlobalConfig.onIs3DModeChanged = { seen.add(it) }
        GlobalConfig.set3DMode(true)
        // Setting the same value a second time must not notify again: the listener fires only on a
        // change.
        GlobalConfig.set3DMode(true)
        assertEquals(listOf(true), seen)
        assertTrue(GlobalConfig.is3DMode())

        // From a non-main thread, the notice is posted to the main looper. The list stays
        // unchanged until the looper is idled.
        val worker = Thread { GlobalConfig.set3DMode(false) }
        worker.start(); worker.join()
        assertEquals(listOf(true), seen)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), seen)
    }

    @Test
    fun settingsDefaultsAreWrittenOnceAndStoredValuesReadBack() {
        // The first call writes the defaults. The second call, after the setters, must leave the
        // stored values alone.
        SettingsManager.initializeIfNeeded(context)
        val prefs = SettingsManager.getPreferences(context)
        assertEquals(GlobalConfig.DEFAULT_TERRAIN_VERTICAL_EXAGGERATION, prefs.getFloat(GlobalConfig.KEY_TERRAIN_VERTICAL_EXAGGERATION, 0f))
        SettingsManager.setTextScale(context, 1.3f)
        SettingsManager.setEnableSkyBox(context, false)
        SettingsManager.initializeIfNeeded(context)
        val all = SettingsManager.getAllSettings(context)
        assertEquals(1.3f, all["textScale"])
        assertEquals(false, all["enableSkyBox"])
        assertEquals(GlobalConfig.DEFAULT_DYNAMIC_COLOR, all["dynamicColor"])
    }

    @Test
    fun searchHistoryKeepsFiveNewestFirst() {
        // Worked trace: blanks are skipped, the list is capped at five, and a repeat moves to the
        // front. a through f give f,e,d,c,b with a dropped, and then c moves up to give c,f,e,d,b.
        listOf("a", "b", "c", "  ", "d", "e", "f", "c").forEach { SearchHistoryManager.addSearchHistory(context, it) }
        assertEquals(listOf("c", "f", "e", "d", "b"), SearchHistoryManager.getSearchHistory(context))
        SearchHistoryManager.removeSearchHistory(context, "e")
        assertEquals(listOf("c", "f", "d", "b"), SearchHistoryManager.getSearchHistory(context))
        SearchHistoryManager.clearSearchHistory(context)
        assertEquals(emptyList<String>(), SearchHistoryManager.getSearchHistory(context))
    }

    @Test
    fun formatYearAndMimeTypes() {
        // Year 0 has its own wording; negative years print their absolute value with the BCE
        // prefix.
        assertEquals("公元前 221 年", Utils.formatYear(-221))
        assertEquals("公元元年", Utils.formatYear(0))
        assertEquals("1368 年", Utils.formatYear(1368))
        assertEquals("image/jpeg", Utils.getMimeType("a/b.jpeg"))
        assertEquals("text/javascript", Utils.getMimeType("index.js"))
        // Extension matching is case-sensitive here, so an uppercase PNG falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream", Utils.getMimeType("a.PNG"))
    }

    @Test
    fun sm2EncryptIsReadableWithThePrivateKey() {
        val curve = ECNamedCurveTable.getByName("sm2p256v1")
        val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
        val d = BigInteger("128b2fa8bd433c6c068c8d803dff79792a519a55171b1b650c23661d15897263", 16)
        // The public key is the uncompressed encoding of d·G on sm2p256v1, in hex, the form
        // sm2Encrypt is given.
        val pub = Hex.toHexString(curve.g.multiply(d).normalize().getEncoded(false))
        val cipherBytes = Hex.decode(Utils.sm2Encrypt("{\"year\":1368}", pub))
        // The engine reads C1C3C2 order, so the round trip passes only if sm2Encrypt lays out its
        // output in that order.
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(false, ECPrivateKeyParameters(d, domain))
        assertEquals("{\"year\":1368}", String(engine.processBlock(cipherBytes, 0, cipherBytes.size)))
    }

    @Test
    fun webApiPostsTheActionToThePage() {
        // A plain WebView is enough: the Robolectric shadow records the script passed to it.
        val webView = WebView(context)
        WebApi.toggleLayer(webView, "city", true)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.startsWith("window.postMessage(") && script.endsWith(", '*')"))
        val msg = JSONObject(script.removePrefix("window.postMessage(").removeSuffix(", '*')"))
        assertEquals("onToggleLayer", msg.getString("action"))
        // content is a nested JSON string carrying the layer type and its visibility.
        val content = JSONObject(msg.getString("content"))
        assertEquals("city", content.getString("type"))
        assertEquals(true, content.getBoolean("isVisible"))
    }
}
