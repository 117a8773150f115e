/*
 * Wraps the app in MaterialTheme, with the color scheme and text scale taken from SettingsManager.
 * A preference listener bumps settingsVersion, which recomputes the remembered settings and
 * recomposes the theme, so changes apply without a restart. Dynamic color needs Android 12 (API
 * 31). Below that, or when dynamic color is off, the fixed dark or light scheme is chosen by the
 * system dark mode.
 */
package com.bradarel.historymap.ui.theme

import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.bradarel.historymap.common.SettingsManager

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFBB86FC),
    secondary = Color(0xFF03DAC5),
    tertiary = Color(0xFF018786)
)

private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF6200EE),
    secondary = Color(0xFF03DAC5),
    tertiary = Color(0xFF018786)
)

/**
 * 应用主题：深浅色随系统，动态配色 (Android 12+) 与文字缩放取自 SettingsManager
 */
@Composable
fun HistoryMapAndroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // 设置变化时重组，使文字大小与动态配色立即生效
    var settingsVersion by remember { mutableIntStateOf(0) }
    DisposableEffect(context) {
        val prefs = SettingsManager.getPreferences(context)
        // Any preference change counts, not only the two read here. The listener is unregistered
        // when the theme leaves the composition or the context changes.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> settingsVersion++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val dynamicColor = remember(settingsVersion) { SettingsManager.getDynamicColor(context) }
    val textScale = remember(settingsVersion) { SettingsManager.getTextScale(context) }
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    // 对话框按 context 的 configuration 建立自己的 LocalDensity：文字缩放也写入其中，使其对整个应用生效
    val fontScale = Resources.getSystem().configuration.fontScale * textScale
    context.resources.configuration.fontScale = fontScale
    val density = LocalDensity.current
    // Pixel density is kept and only fontScale is replaced, so sp text grows while dp sizes stay
    // the same.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, fontScale)
    ) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
