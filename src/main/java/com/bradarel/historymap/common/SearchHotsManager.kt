/*
 * Supplies hot search terms from an in-process list, a JSON copy in SharedPreferences, or a
 * network request through Api.getSearchHots. A session id is made from the clock on first use in
 * each process and compared with the one stored in preferences, so the first request after every
 * process start goes to the network. Successful responses refresh both caches; failed or
 * unparsable ones fall back to the stored copy or an empty list. Results are delivered through the
 * onResult callback.
 */
package com.bradarel.historymap.common

import android.content.Context
import org.json.JSONArray

/**
 * 搜索热点数据管理器
 * 处理搜索热点数据的缓存和刷新逻辑
 */
object SearchHotsManager {
    private const val PREFS_NAME = "search_hots_cache"
    private const val KEY_SEARCH_HOTS = "search_hots_data"
    private const val KEY_APP_SESSION_ID = "app_session_id"
    private const val KEY_CACHE_TIMESTAMP = "cache_timestamp"
    
    // 内存缓存
    private var cachedSearchHots: List<String>? = null
    private var currentSessionId: String? = null
    
    /**
     * 获取当前应用会话ID
     * 每次应用启动时生成一个新的会话ID
     */
    private fun getCurrentSessionId(): String {
        if (currentSessionId == null) {
            currentSessionId = System.currentTimeMillis().toString()
        }
        // The id stays fixed for the life of the process unless clearCache resets it to null.
        return currentSessionId!!
    }
    
    /**
     * 检查是否需要重新加载数据
     * 条件：应用会话ID发生变化（每次应用启动），或内存缓存为空
     */
    private fun shouldReloadData(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSessionId = prefs.getString(KEY_APP_SESSION_ID, "")
        val current = getCurrentSessionId()
        
        return if (lastSessionId != current) {
            // 更新会话ID
            prefs.edit().putString(KEY_APP_SESSION_ID, current).apply()
            // This check has a side effect: the first call in a process stores the new id, so that
            // call returns true and later calls fall through to the memory check.
            true // 需要重新加载
        } else {
            cachedSearchHots == null
        }
    }
    
    /**
     * 从缓存中加载搜索热点数据
     */
    private fun loadCachedSearchHots(context: Context): List<String>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cachedJson = prefs.getString(KEY_SEARCH_HOTS, null) ?: return null
        
        return try {
            val jsonArray = JSONArray(cachedJson)
            val hotsList = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                hotsList.add(jsonArray.getString(i))
            }
            hotsList
        } catch (e: Exception) {
            // A missing key or any parse error returns null, which callers treat as having no
            // local copy.
            null
        }
    }
    
    /**
     * 保存搜索热点数据到缓存
     */
    private fun saveSearchHots(context: Context, searchHots: List<String>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        searchHots.forEach { jsonArray.put(it) }
        
        prefs.edit()
            .putString(KEY_SEARCH_HOTS, jsonArray.toString())
            .putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
            .apply()
    }
    
    /**
     * 获取搜索热点数据
     * @param context 上下文
     * @param forceReload 是否强制从网络重新加载
     * @param onResult 回调函数
     */
    fun getSearchHots(
        context: Context,
        forceReload: Boolean = false,
        onResult: (List<String>) -> Unit
    ) {
        // 检查是否可以使用内存缓存
        if (!forceReload && cachedSearchHots != null && !shouldReloadData(context)) {
            // Because of short-circuiting, shouldReloadData runs here only when the memory list is
            // non-null. On the first call of a process the list is null, so the check below stores
            // the session id, returns true and sends the request to the network.
            onResult(cachedSearchHots!!)
            return
        }
        
        // 检查是否可以使用本地缓存
        if (!forceReload && !shouldReloadData(context)) {
            val localCache = loadCachedSearchHots(context)
            if (localCache != null) {
                cachedSearchHots = localCache
                onResult(localCache)
                return
            }
        }
        
        // 需要从网络获取数据
        Api.getSearchHots(context, "map") { response ->
            if (response.optInt("ret", -1) == 0) {
                // Only ret equal to 0 counts as success, and a missing ret reads as -1. The terms
                // come from data.hots; a missing field or a non-string entry throws into the catch
                // below.
                try {
                    val dataObj = response.getJSONObject("data")
                    val hotsArray = dataObj.getJSONArray("hots")
                    val hotsList = mutableListOf<String>()
                    for (i in 0 until hotsArray.length()) {
                        hotsList.add(hotsArray.getString(i))
                    }
                    
                    // 更新内存缓存和本地缓存
                    cachedSearchHots = hotsList
                    saveSearchHots(context, hotsList)
                    
                    onResult(hotsList)
                } catch (e: Exception) {
                    // 如果解析失败，尝试使用本地缓存
                    val localCache = loadCachedSearchHots(context)
                    if (localCache != null) {
                        cachedSearchHots = localCache
                        onResult(localCache)
                    } else {
                        // Without a usable response or stored copy the callback still fires with
                        // an empty list, and nothing is cached, so the next call requests the
                        // network again.
                        onResult(emptyList())
                    }
                }
            } else {
                // 如果请求返回失败，尝试使用本地缓存
                val localCache = loadCachedSearchHots(context)
                if (localCache != null) {
                    cachedSearchHots = localCache
                    onResult(localCache)
                } else {
                    onResult(emptyList())
                }
            }
        }
    }
    
    /**
     * 清除缓存，强制下次重新加载数据
     */
    fun clearCache(context: Context) {
        cachedSearchHots = null
        currentSessionId = null
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Clearing preferences also removes the stored session id, and the id is regenerated on
        // the next call, so that call fetches from the network.
        prefs.edit().clear().apply()
    }
}
