/*
 * Reads and writes app settings in one private SharedPreferences file named by
 * GlobalConfig.PREFS_NAME, using the keys and defaults defined in GlobalConfig. initializeIfNeeded
 * writes every default once, guarded by a marker flag, so later launches keep the user's changes.
 * Each getter falls back to its GlobalConfig default when the key is absent. Each setter saves
 * with apply(). getAllSettings reads the seven values again and returns them in one map.
 */
package com.bradarel.historymap.common

import android.content.Context
import android.content.SharedPreferences

/**
 * 设置管理类 - 管理应用设置的读取和写入
 */
object SettingsManager {

    /**
     * Marker stored in the same preferences file; once it is true, initializeIfNeeded never
     * rewrites the defaults.
     */
    private const val KEY_SETTINGS_INITIALIZED = "settings_initialized"

    /**
     * 获取SharedPreferences实例
     */
    fun getPreferences(context: Context): SharedPreferences {
        // Each accessor asks the Context again, and Android caches the SharedPreferences instance
        // per file name within the process.
        return context.getSharedPreferences(GlobalConfig.PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 初始化默认设置（仅在首次运行时）
     */
    fun initializeIfNeeded(context: Context) {
        val prefs = getPreferences(context)
        // A missing flag reads as false, so a fresh install or cleared app data takes this branch.
        if (!prefs.getBoolean(KEY_SETTINGS_INITIALIZED, false)) {
            // The seven defaults and the flag share one editor, so they are applied as one batch;
            // the flag cannot be saved without the values.
            prefs.edit().apply {
                putFloat(GlobalConfig.KEY_TEXT_SCALE, GlobalConfig.DEFAULT_TEXT_SCALE)
                putBoolean(GlobalConfig.KEY_ENABLE_LIGHTING, GlobalConfig.DEFAULT_ENABLE_LIGHTING)
                putFloat(GlobalConfig.KEY_TERRAIN_VERTICAL_EXAGGERATION, GlobalConfig.DEFAULT_TERRAIN_VERTICAL_EXAGGERATION)
                putBoolean(GlobalConfig.KEY_ENABLE_SKY_BOX, GlobalConfig.DEFAULT_ENABLE_SKY_BOX)
                putBoolean(GlobalConfig.KEY_ENABLE_ATMOSPHERE, GlobalConfig.DEFAULT_ENABLE_ATMOSPHERE)
                putBoolean(GlobalConfig.KEY_DYNAMIC_COLOR, GlobalConfig.DEFAULT_DYNAMIC_COLOR)
                putBoolean(GlobalConfig.KEY_COMPRESS_IMAGE, GlobalConfig.DEFAULT_COMPRESS_IMAGE)
                putBoolean(KEY_SETTINGS_INITIALIZED, true)
                // apply() updates the in-memory values at once and writes to disk in the
                // background, so it reports no success or failure.
                apply()
            }
        }
    }

    // ==================== 文字大小 ====================
    fun getTextScale(context: Context): Float {
        // The default is used only when the key is absent; a key stored with a different type
        // makes getFloat throw ClassCastException.
        return getPreferences(context).getFloat(GlobalConfig.KEY_TEXT_SCALE, GlobalConfig.DEFAULT_TEXT_SCALE)
    }

    fun setTextScale(context: Context, value: Float) {
        // No range check: any float, including zero or a negative value, is stored as given.
        getPreferences(context).edit().putFloat(GlobalConfig.KEY_TEXT_SCALE, value).apply()
    }

    // ==================== 地图光照 ====================
    fun getEnableLighting(context: Context): Boolean {
        return getPreferences(context).getBoolean(GlobalConfig.KEY_ENABLE_LIGHTING, GlobalConfig.DEFAULT_ENABLE_LIGHTING)
    }

    fun setEnableLighting(context: Context, value: Boolean) {
        getPreferences(context).edit().putBoolean(GlobalConfig.KEY_ENABLE_LIGHTING, value).apply()
    }

    // ==================== 地形高程 ====================
    fun getTerrainVerticalExaggeration(context: Context): Float {
        // Returns the stored exaggeration factor, or the GlobalConfig default before anything has
        // been written.
        return getPreferences(context).getFloat(
            GlobalConfig.KEY_TERRAIN_VERTICAL_EXAGGERATION,
            GlobalConfig.DEFAULT_TERRAIN_VERTICAL_EXAGGERATION
        )
    }

    fun setTerrainVerticalExaggeration(context: Context, value: Float) {
        getPreferences(context).edit().putFloat(GlobalConfig.KEY_TERRAIN_VERTICAL_EXAGGERATION, value).apply()
    }

    // ==================== 3D渲染 ====================
    fun getEnableSkyBox(context: Context): Boolean {
        return getPreferences(context).getBoolean(GlobalConfig.KEY_ENABLE_SKY_BOX, GlobalConfig.DEFAULT_ENABLE_SKY_BOX)
    }

    fun setEnableSkyBox(context: Context, value: Boolean) {
        getPreferences(context).edit().putBoolean(GlobalConfig.KEY_ENABLE_SKY_BOX, value).apply()
    }

    fun getEnableAtmosphere(context: Context): Boolean {
        return getPreferences(context).getBoolean(GlobalConfig.KEY_ENABLE_ATMOSPHERE, GlobalConfig.DEFAULT_ENABLE_ATMOSPHERE)
    }

    fun setEnableAtmosphere(context: Context, value: Boolean) {
        getPreferences(context).edit().putBoolean(GlobalConfig.KEY_ENABLE_ATMOSPHERE, value).apply()
    }

    // ==================== 外观 ====================
    fun getDynamicColor(context: Context): Boolean {
        return getPreferences(context).getBoolean(GlobalConfig.KEY_DYNAMIC_COLOR, GlobalConfig.DEFAULT_DYNAMIC_COLOR)
    }

    fun setDynamicColor(context: Context, value: Boolean) {
        getPreferences(context).edit().putBoolean(GlobalConfig.KEY_DYNAMIC_COLOR, value).apply()
    }

    // ==================== 图片压缩 ====================
    fun getCompressImage(context: Context): Boolean {
        // Like the other getters, this reads the current stored value on every call, so a setter's
        // change is visible here at once.
        return getPreferences(context).getBoolean(GlobalConfig.KEY_COMPRESS_IMAGE, GlobalConfig.DEFAULT_COMPRESS_IMAGE)
    }

    fun setCompressImage(context: Context, value: Boolean) {
        getPreferences(context).edit().putBoolean(GlobalConfig.KEY_COMPRESS_IMAGE, value).apply()
    }

    /**
     * 获取所有设置项
     */
    fun getAllSettings(context: Context): Map<String, Any> {
        // The map keys are fixed camelCase names, independent of the preference keys, and the
        // values are boxed Float or Boolean.
        return mapOf(
            "textScale" to getTextScale(context),
            "enableLighting" to getEnableLighting(context),
            "terrainVerticalExaggeration" to getTerrainVerticalExaggeration(context),
            "enableSkyBox" to getEnableSkyBox(context),
            "enableAtmosphere" to getEnableAtmosphere(context),
            "dynamicColor" to getDynamicColor(context),
            "compressImage" to getCompressImage(context)
        )
    }
}
