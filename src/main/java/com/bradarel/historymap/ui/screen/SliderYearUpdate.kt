/*
 * Waits a second, then requests the slider's year through Api.changeYear; on a ret of 0 it stores
 * the year, passes the reply's data to the WebView on the UI thread and saves the year in
 * preferences.
 */
package com.bradarel.historymap.ui.screen

import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.WebApi
import kotlinx.coroutines.delay
import org.chromium.base.ThreadUtils

suspend fun sliderYearUpdate(context: Context,
    sliderValue: MutableState<Int>,
    webView: MutableState<WebView?>
) : Unit {

    delay(1000)
    println("Slider value: ${sliderValue.value}")

    // The year asked for is kept, so a later slider move can't be stored for this answer
    val year = sliderValue.value
    Api.changeYear(context, year) { data ->

        Log.d(GlobalConfig.logTagApp, "changeYear: $data")

        // A missing ret reads as -1, so it counts as failure.
        if (data.optInt("ret", -1) == 0) {

            Api.setYear(year)

            val dataStr=data.optString("data", "")
            ThreadUtils.runOnUiThread {
                // A null WebView skips the push.
                webView.value?.let { WebApi.changeYear(it, dataStr) }
            }
            val sharedPreferences=context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
            // commit() writes synchronously before the callback returns.
            sharedPreferences.edit().putInt(GlobalConfig.KEY_YEAR, Api.getYear()).commit()
        }

    }
}
