/*
 * Keeps the most recent search queries, at most five, as a JSON array string in private
 * SharedPreferences, newest first. Every change reads the whole list through getSearchHistory,
 * edits it in memory and writes it back with saveSearchHistory, so the stored string is the only
 * state.
 */
package com.bradarel.historymap.common

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException

/**
 * 搜索历史管理类，处理搜索历史记录的保存和读取
 */
object SearchHistoryManager {
    private const val TAG = "SearchHistoryManager"
    private const val PREF_NAME = "search_history_prefs"
    private const val KEY_SEARCH_HISTORY = "search_history"
    private const val MAX_HISTORY_SIZE = 5

    /**
     * 获取搜索历史记录
     * @param context 上下文
     * @return 搜索历史记录列表，按时间倒序排列
     */
    fun getSearchHistory(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val historyJson = prefs.getString(KEY_SEARCH_HISTORY, "[]")
        val historyList = mutableListOf<String>()
        
        try {
            val jsonArray = JSONArray(historyJson)
            for (i in 0 until jsonArray.length()) {
                // A malformed string stops parsing at the first error, but entries read before it
                // are still returned. A missing key yields an empty list from the "[]" default.
                historyList.add(jsonArray.getString(i))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Error parsing search history: ${e.message}")
        }
        
        return historyList
    }
    
    /**
     * 添加搜索历史记录
     * @param context 上下文
     * @param query 搜索关键词
     */
    fun addSearchHistory(context: Context, query: String) {
        if (query.isBlank()) return
        
        val historyList = getSearchHistory(context).toMutableList()
        
        // 如果已经存在相同的搜索词，将它移到最前面
        historyList.remove(query)
        
        // 将新的搜索词添加到列表开头
        historyList.add(0, query)
        
        // 如果历史记录超过最大数量，删除最早的记录
        if (historyList.size > MAX_HISTORY_SIZE) {
            // One removal is enough because the list held at most five before the insert. For
            // example, [a,b,c,d,e] plus f gives [f,a,b,c,d,e] and drops e, while re-adding c gives
            // [c,a,b,d,e] with no drop.
            historyList.removeAt(historyList.size - 1) // 删除最后一条，即最早的记录
        }
        
        // 保存更新后的历史记录
        saveSearchHistory(context, historyList)
    }
    
    /**
     * 清除所有搜索历史记录
     * @param context 上下文
     */
    fun clearSearchHistory(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_SEARCH_HISTORY).apply()
    }
    
    /**
     * 删除单条搜索历史记录
     * @param context 上下文
     * @param query 要删除的搜索关键词
     */
    fun removeSearchHistory(context: Context, query: String) {
        val historyList = getSearchHistory(context).toMutableList()
        // Matching is exact and case-sensitive. An absent query leaves the list unchanged, but it
        // is still written back.
        historyList.remove(query)
        saveSearchHistory(context, historyList)
    }
    

    private fun saveSearchHistory(context: Context, historyList: List<String>) {
        val jsonArray = JSONArray()
        historyList.forEach { jsonArray.put(it) }
        
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but later reads in the same process already see the
        // new value.
        prefs.edit().putString(KEY_SEARCH_HISTORY, jsonArray.toString()).apply()
    }
}
