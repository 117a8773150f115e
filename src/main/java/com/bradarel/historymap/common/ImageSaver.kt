/*
 * Writes a Bitmap into the shared Pictures collection through MediaStore and reports the outcome
 * to the user. getOptimalImageFormat picks WebP or JPEG from a user setting and the API level.
 * saveBitmapToGallery uses that choice when the caller passes no MIME type, inserts a pending row,
 * compresses the bitmap into its stream and then clears the pending flag. Its SaveResult is meant
 * to be passed on to showSaveResultToast, which turns it into a log line and a short toast.
 */
package com.bradarel.historymap.common

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片保存工具类，用于将图片保存到相册
 */
object ImageSaver {
    private const val TAG = "ImageSaver"
    
    /**
     * 图片格式信息
     */
    data class ImageFormatInfo(val mimeType: String, val extension: String)
    
    /**
     * 保存结果类
     */
    data class SaveResult(val success: Boolean, val errorMessage: String? = null)
    
    /**
     * 获取最佳图片格式，根据设置和设备Android版本选择合适的格式
     */
    fun getOptimalImageFormat(context: Context): ImageFormatInfo {
        // 检查设置中是否启用图片压缩功能，以及设备是否支持WebP格式
        val shouldCompress = SettingsManager.getCompressImage(context)
        
        /**
         * WebP is chosen only when compression is enabled and the device runs API 30 or newer, so
         * compression on with API 29 still gives JPEG. saveBitmapToGallery reads only mimeType
         * from this result and uses its filename argument unchanged.
         */
        return if (shouldCompress && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11及以上版本支持WebP压缩
            ImageFormatInfo("image/webp", "webp")
        } else {
            // 其他情况使用JPEG格式
            ImageFormatInfo("image/jpeg", "jpeg")
        }
    }
    
    /**
     * 保存Bitmap到相册
     * 
     * @param context 上下文
     * @param bitmap 要保存的Bitmap图片
     * @param filename 文件名
     * @param mimeType 图片MIME类型，默认为null会自动选择最佳格式
     * @param quality 图片质量，范围0-100，默认为100
     * @return 保存结果，包含成功状态和可能的错误信息
     */
    suspend fun saveBitmapToGallery(
        context: Context, 
        bitmap: Bitmap, 
        filename: String,
        mimeType: String? = null,
        quality: Int = 100
    ): SaveResult = withContext(Dispatchers.IO) {
        // 获取要使用的MIME类型
        val finalMimeType = mimeType ?: getOptimalImageFormat(context).mimeType
        
        // 确定最终的质量值
        val finalQuality = if (finalMimeType == "image/webp" && quality == 100) {
            // 如果是WebP且用户未指定特定压缩质量，使用90%
            90
        } else {
            // Only the default 100 is lowered, and only for WebP: WebP at 100 becomes 90, WebP at
            // 80 stays 80, and JPEG at 100 stays 100.
            quality
        }
        
        try {
            // 创建内容值
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, finalMimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // IS_PENDING set to 1 keeps the new item hidden from other apps while bytes are
                // still being written; it is reset to 0 after the stream is closed.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            
            // 插入到媒体库
            val resolver = context.contentResolver
            // insert returns null if the media store rejects the row. In that case no stream is
            // opened, nothing is written and the save fails.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // A null stream, from either a null uri or a failed open, skips the whole write block
            // and leads to the failure result below.
            val outputStream = uri?.let { resolver.openOutputStream(it) }
            
            if (outputStream != null) {
                // 写入图片数据
                try {
                    // 确定压缩格式
                    val compressFormat = when (finalMimeType) {
                        "image/png" -> Bitmap.CompressFormat.PNG
                        "image/webp" -> {
                            // 根据Android版本选择合适的WebP格式
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Bitmap.CompressFormat.WEBP_LOSSY
                            } else {
                                // This branch is reached only when a caller passes "image/webp"
                                // explicitly, since getOptimalImageFormat returns WebP only on API
                                // 30 and newer.
                                @Suppress("DEPRECATION")
                                Bitmap.CompressFormat.WEBP
                            }
                        }
                        else -> Bitmap.CompressFormat.JPEG
                    }
                    
                    // 压缩并写入图片
                    Log.d(TAG, "开始压缩并写入图片 - 格式: $compressFormat, 质量: $finalQuality")
                    // Any MIME type other than PNG and WebP is encoded as JPEG, while the row
                    // keeps the MIME type given above. A false return is only logged; the result
                    // still reports success because it depends on the stream alone.
                    val success = bitmap.compress(compressFormat, finalQuality, outputStream)
                    if (!success) {
                        Log.w(TAG, "图片压缩可能失败 - compress()方法返回false")
                    }
                    outputStream.flush() // 确保数据被刷新到文件中
                    Log.d(TAG, "图片数据已写入并刷新")
                } finally {
                    // 确保输出流一定会被关闭
                    try {
                        // Closing happens before IS_PENDING is cleared, so the item becomes
                        // visible only once its bytes are complete. If compress or flush throws,
                        // this still runs and the exception then reaches the outer catch, skipping
                        // the pending-flag update.
                        outputStream.close()
                        Log.d(TAG, "输出流已关闭")
                    } catch (e: Exception) {
                        // 捕获关闭异常，但不影响主流程
                        Log.e(TAG, "关闭输出流时出错: ${e.message}")
                    }
                }
                
                // 更新文件状态
                if (uri != null) {
                    // A failed update is logged and swallowed, so the save is still reported as
                    // successful.
                    try {
                        val updateValues = ContentValues()
                        updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        // 使用原始的uri，不尝试修改它
                        val updatedRows = resolver.update(uri, updateValues, null, null)
                        Log.d(TAG, "更新IS_PENDING标志 - 更新行数: $updatedRows, URI: $uri")
                    } catch (e: Exception) {
                        // 记录错误但不中断流程
                        Log.e(TAG, "更新IS_PENDING标志时出错: ${e.message}")
                        e.printStackTrace()
                    }
                }
            }
            
            return@withContext SaveResult(outputStream != null, if (outputStream == null) "无法写入相册" else null)
        } catch (e: Exception) {
            val errorMessage = e.message ?: "未知错误"
            Log.e(TAG, "保存图片失败: $errorMessage")
            e.printStackTrace()
            
            // 添加更多上下文信息到日志
            Log.d(TAG, "保存图片上下文信息 - Android版本: ${Build.VERSION.SDK_INT}, 文件名: $filename, 类型: $finalMimeType")
            
            // Exceptions from insert, opening, compressing or writing end here and are returned as
            // a failure whose message is prefixed with the SDK level.
            return@withContext SaveResult(false, "Android ${Build.VERSION.SDK_INT} (API ${Build.VERSION.SDK_INT}): $errorMessage")
        }
    }
    
    /**
     * 显示保存结果Toast
     */
    fun showSaveResultToast(context: Context, success: Boolean, errorMessage: String? = null) {
        val message = if (success) 
            "图片已保存到相册" 
        else 
            if (errorMessage.isNullOrEmpty()) "保存图片失败" else "保存图片失败: $errorMessage"
        
        // 记录保存结果
        if (success) {
            Log.i(TAG, "图片保存成功")
        } else {
            Log.e(TAG, "图片保存失败" + (if (errorMessage.isNullOrEmpty()) "" else ": $errorMessage"))
        }
            
        // Toast.makeText needs a thread with a Looper, usually the main thread. withContext hands
        // saveBitmapToGallery's result back on the caller's dispatcher, so calling this right
        // after it from a main-thread coroutine works.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
