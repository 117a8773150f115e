/*
 * Picks the storage permissions to request on the running Android version and checks whether all
 * of them are granted. It also opens this app's system details page.
 */
package com.bradarel.historymap.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 存储权限：按系统版本给出要申请的权限，并检查、引导到设置页
 */
object PermissionHelper {
    val storagePermissions: Array<String>
        get() = when {
            // Android 13 and up asks for image access only, Android 10 to 12 for read access only,
            // and older versions for write access as well.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

    /**
     * True only when every listed permission is granted, so one denial on an older device makes
     * the whole check false.
     */
    fun hasStoragePermission(context: Context): Boolean = storagePermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        // NEW_TASK lets a non-activity context, such as the application context, start the
        // settings screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
