/*
 * Turns an abstract HapticType into device feedback, scaled by the user's stored strength setting.
 * resolveHapticConstant picks a HapticFeedbackConstants value and falls back to LONG_PRESS on SDK
 * levels that lack the requested constant. rememberHapticFeedbackManager reads the strength from
 * SharedPreferences during composition and returns a remembered lambda. That lambda plays the
 * resolved constant on the current View and, in the high setting, adds a short one-shot vibration.
 * getCurrentHapticStrength reads the same preference with the same default for callers outside
 * Compose.
 */
package com.bradarel.historymap.common

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/**
 * 将 HapticType 映射为 HapticFeedbackConstants 的取值，系统版本不支持时返回 0 (LONG_PRESS)
 */
fun resolveHapticConstant(type: HapticType): Int {
    // VIRTUAL_KEY and LONG_PRESS always map directly; every other type is used only from the SDK
    // level checked beside it, and on older systems falls back to LONG_PRESS (0).
    return when (type) {
        HapticType.VIRTUAL_KEY -> HapticFeedbackConstants.VIRTUAL_KEY
        HapticType.LONG_PRESS -> HapticFeedbackConstants.LONG_PRESS
        HapticType.TOGGLE_ON -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.TOGGLE_ON else HapticFeedbackConstants.LONG_PRESS
        HapticType.TOGGLE_OFF -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.TOGGLE_OFF else HapticFeedbackConstants.LONG_PRESS
        // CONFIRM and REJECT are gated on R rather than UPSIDE_DOWN_CAKE, so on levels from R up
        // to UPSIDE_DOWN_CAKE they are the only gated types that don't fall back.
        HapticType.CONFIRM -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
        HapticType.REJECT -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
        HapticType.SEGMENT_TICK -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.LONG_PRESS
        HapticType.SEGMENT_FREQUENT_TICK -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK else HapticFeedbackConstants.LONG_PRESS
        HapticType.GESTURE_THRESHOLD_ACTIVATE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE else HapticFeedbackConstants.LONG_PRESS
    }
}

/**
 * 统一管理全应用的触感反馈系统 (Composable 版本)
 *
 * 此管理器适用于纯 Compose UI 组件。它读取用户的强度设置，并在 Composable 函数中提供一个可直接使用的反馈触发 Lambda。
 */
@Composable
fun rememberHapticFeedbackManager(): (HapticType) -> Unit {
    val view = LocalView.current
    // The preference is read on every recomposition, so a changed strength only takes effect once
    // this composable recomposes; the new value then keys a fresh lambda.
    val context = LocalContext.current

    // 从 SharedPreferences 读取震动强度设置
    val hapticStrength = context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
        .getInt(GlobalConfig.KEY_HAPTIC_STRENGTH, GlobalConfig.HAPTIC_STRENGTH_MEDIUM)

    // 使用 remember 来记住 Lambda 实例，只有在 hapticStrength 变化时才会重新创建
    return remember(hapticStrength) {
        { type ->
            // 检查设置
            if (hapticStrength != GlobalConfig.HAPTIC_STRENGTH_OFF) {
                // --- 中等强度 (M3 标准) ---
                if (hapticStrength == GlobalConfig.HAPTIC_STRENGTH_MEDIUM) {
                    // A stored value outside 0, 1 and 2, for example 3, matches no branch, so the
                    // lambda does nothing, the same as OFF.
                    view.performHapticFeedback(resolveHapticConstant(type))
                }
                // --- 强 (增强反馈) ---
                else if (hapticStrength == GlobalConfig.HAPTIC_STRENGTH_HIGH) {
                    // 强模式下，先执行一次M3标准反馈
                    view.performHapticFeedback(resolveHapticConstant(type))
                    
                    // 然后，在此基础上附加一个短暂的、强度为最大的震动，以增强体感
                    try {
                        // 根据API level获取正确的Vibrator Service
                        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On S and above the typed lookup can return null, which the safe call
                            // on the amplitude check below absorbs.
                            context.getSystemService(Vibrator::class.java)
                        } else {
                            // On older levels a null service makes this cast throw, and the catch
                            // below swallows it, so only the standard feedback already played
                            // remains.
                            @Suppress("DEPRECATION")
                            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        }

                        // Devices without amplitude control get only the standard feedback; the
                        // extra pulse is skipped rather than played at the default amplitude.
                        if (vibrator?.hasAmplitudeControl() == true) {
                            // The pulse lasts 30 ms at amplitude 255, the top of the 1 to 255
                            // range the API accepts.
                            val effect = VibrationEffect.createOneShot(30, 255)
                            vibrator.vibrate(effect)
                        }
                    } catch (e: Exception) {
                        // 忽略异常，保证功能健壮性
                    }
                }
            }
        }
    }
}

/**
 * 获取当前的触感反馈设置
 * @return 触感反馈设置值 (0=关闭, 1=适中, 2=强)
 */
fun getCurrentHapticStrength(context: Context): Int {
    // Uses the same key and MEDIUM default as rememberHapticFeedbackManager, so both report 1 when
    // nothing has been stored yet.
    return context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
        .getInt(GlobalConfig.KEY_HAPTIC_STRENGTH, GlobalConfig.HAPTIC_STRENGTH_MEDIUM)
}
