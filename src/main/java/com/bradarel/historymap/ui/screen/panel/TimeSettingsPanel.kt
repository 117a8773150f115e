/*
 * Builds the time panel for picking the map year. sliderValue is the single pending year: the
 * minus and plus buttons and the edit dialog only write to it. A LaunchedEffect keyed on
 * sliderValue hands each change to sliderYearUpdate together with the latest WebView. The dialog
 * keeps its own text and error state and commits only a valid year.
 */
package com.bradarel.historymap.ui.screen.panel

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bradarel.historymap.common.Api
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.common.Utils
import com.bradarel.historymap.ui.screen.sliderYearUpdate

/**
 * 穿梭：显示当前年代，逐年增减或输入年代；停止操作一秒后经 sliderYearUpdate 切换地图年代
 */
@Composable
fun TimeSettingsContent(webView: WebView?, context: Context) {
    val singletons = `ComposableSingletons$TimeSettingsContentKt`
    // Seeded once from Api.getYear(). Year changes made elsewhere later are not read back into it.
    val sliderValue = remember { mutableStateOf(Api.getYear()) }
    // Reassigned on every composition because sliderYearUpdate receives the state rather than the
    // value. It therefore sees the current WebView even if that changes while an update is
    // pending.
    val webViewState = remember { mutableStateOf(webView) }
    webViewState.value = webView
    var showEdit by remember { mutableStateOf(false) }
    var editText by remember { mutableStateOf("") }
    var editError by remember { mutableStateOf<String?>(null) }

    // Each new sliderValue cancels the running effect and starts a new one, so only the last of
    // several quick taps reaches sliderYearUpdate. The comparison with Api.getYear() keeps the
    // first composition, where the two are equal, from sending an update.
    LaunchedEffect(sliderValue.value) {
        if (sliderValue.value != Api.getYear()) sliderYearUpdate(context, sliderValue, webViewState)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(Utils.formatYear(sliderValue.value), style = MaterialTheme.typography.headlineMedium)
            IconButton(onClick = {
                editText = sliderValue.value.toString()
                editError = null
                showEdit = true
            }, content = singletons.editYearIcon)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(32.dp), modifier = Modifier.padding(top = 16.dp)) {
            // The buttons disable at yearMin and yearMax, and the coerce calls also keep a single
            // step from passing either bound.
            FilledTonalIconButton(
                onClick = { sliderValue.value = (sliderValue.value - 1).coerceAtLeast(GlobalConfig.yearMin) },
                enabled = sliderValue.value > GlobalConfig.yearMin,
                content = singletons.minusIcon
            )
            FilledTonalIconButton(
                onClick = { sliderValue.value = (sliderValue.value + 1).coerceAtMost(GlobalConfig.yearMax) },
                enabled = sliderValue.value < GlobalConfig.yearMax,
                content = singletons.plusIcon
            )
        }
    }
    if (showEdit) {
        AlertDialog(
            onDismissRequest = { showEdit = false },
            title = singletons.editYearTitle,
            text = {
                OutlinedTextField(
                    value = editText,
                    onValueChange = { editText = it; editError = null },
                    label = singletons.yearLabel,
                    singleLine = true,
                    isError = editError != null,
                    supportingText = editError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val year = editText.trim().toIntOrNull()
                    if (year == null || year !in GlobalConfig.yearMin..GlobalConfig.yearMax) {
                        // Non-numeric text, for which toIntOrNull gives null, and out-of-range
                        // years both land here. The dialog stays open, and the message clears as
                        // soon as the text is edited.
                        editError = "请输入 ${GlobalConfig.yearMin} 到 ${GlobalConfig.yearMax} 之间的年份"
                    } else {
                        // A valid year goes through sliderValue just like a button step, so it is
                        // applied by the same LaunchedEffect.
                        sliderValue.value = year
                        showEdit = false
                    }
                }, content = singletons.confirmLabel)
            },
            dismissButton = { TextButton(onClick = { showEdit = false }, content = singletons.cancelLabel) }
        )
    }
}
