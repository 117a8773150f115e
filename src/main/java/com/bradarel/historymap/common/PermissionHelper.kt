/*
 * Two Compose functions ask for the storage permissions listed in
 * PermissionHelper.storagePermissions and report the result through onPermissionGranted and
 * onPermissionDenied callbacks. StoragePermissionHandler always draws its content and launches one
 * request on first composition when the check fails. When that request is denied, it shows either
 * a rationale dialog that asks again or a dialog that opens the app settings.
 * RequestStoragePermission calls onPermissionGranted and draws nothing when the check already
 * passes; otherwise API 31, 32 and 33+ get their own request flow, and lower levels host a
 * StoragePermissionHandler. Dialog visibility lives in remembered booleans that the launcher
 * callbacks flip, so recomposition shows or hides each dialog.
 */
package com.bradarel.historymap.common

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * 权限：存储权限的检查、请求与引导
 * LocalContext: 获取当前Composable所在的Context
 */
@Composable
fun StoragePermissionHandler(
    onPermissionGranted: () -> Unit,
    onPermissionDenied: () -> Unit = {},
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; the rationale check then cannot run, and a denial
    // opens neither dialog.
    val activity = context as? Activity

    // 权限状态
    var hasPermission by remember {
        // Seeded once, because remember has no key; after that only the launcher callback changes
        // it.
        mutableStateOf(PermissionHelper.hasStoragePermission(context))
    }

    // 权限对话框状态
    var showRationaleDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }

    // 权限请求启动器
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // 检查权限是否授予
        hasPermission = permissions.entries.all { it.value } ||
                PermissionHelper.hasStoragePermission(context)

        // All entries must be true, so {READ: true, WRITE: false} fails unless the helper check
        // passes; an empty map satisfies all.
        if (hasPermission) {
            onPermissionGranted()
        } else {
            // 检查是否应该解释为什么需要权限
            if (activity != null) {
                // Any permission with a rationale leads to the rationale dialog; none leads to the
                // settings dialog.
                val shouldShowRationale = PermissionHelper.storagePermissions.any { permission ->
                    PermissionHelper.shouldShowRationale(activity, permission)
                }

                if (shouldShowRationale) {
                    showRationaleDialog = true
                } else {
                    // 用户已永久拒绝权限，需要引导其去设置页面
                    showSettingsDialog = true
                }
            }
        }
    }

    // 权限解释对话框
    if (showRationaleDialog) {
        // Confirm closes the dialog and launches the request again, so the answer comes back to
        // the launcher callback above; dismiss or cancel reports denial.
        AlertDialog(
            onDismissRequest = { showRationaleDialog = false; onPermissionDenied() },
            title = { Text("需要存储权限") },
            text = { Text("加载本地的 Markdown 必须的权限，请允许应用访问设备存储。") },
            confirmButton = {
                Button(onClick = {
                    showRationaleDialog = false
                    launcher.launch(PermissionHelper.storagePermissions)
                }) { Text("授予权限") }
            },
            dismissButton = {
                Button(onClick = { showRationaleDialog = false; onPermissionDenied() }) {
                    Text("取消")
                }
            }
        )
    }

    // 设置页面引导对话框
    if (showSettingsDialog) {
        // Denial is reported as soon as settings open, without waiting for the user to return;
        // hasPermission stays false until another launcher result.
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false; onPermissionDenied() },
            title = { Text("权限被拒绝") },
            text = { Text("您之前拒绝了存储权限，加载本地的 Markdown 必须此权限，请去设置中开启您的存储权限。") },
            confirmButton = {
                Button(onClick = {
                    showSettingsDialog = false
                    PermissionHelper.openAppSettings(context)
                    onPermissionDenied()
                }) { Text("去设置") }
            },
            dismissButton = {
                Button(onClick = {
                    showSettingsDialog = false
                    onPermissionDenied()
                }) { Text("取消") }
            }
        )
    }

    // 初始检查权限
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs only on first composition; content() below is drawn whatever
        // the outcome.
        if (!hasPermission) {
            // With an empty list nothing is launched, so neither callback fires.
            if (PermissionHelper.storagePermissions.isNotEmpty()) {
                launcher.launch(PermissionHelper.storagePermissions)
            }
        }
    }

    // 显示内容
    content()
}

/**
 * 权限请求辅助函数
 * 可在需要时手动调用的简化权限请求方法
 */
@Composable
fun RequestStoragePermission(
    onPermissionGranted: () -> Unit,
    onPermissionDenied: () -> Unit = {}
) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Used only as a stable key, so each LaunchedEffect below runs once per entry into
    // composition, not on every recomposition.
    val currentTimestamp = remember { System.currentTimeMillis() } // 添加唯一标识符
    var showPermissionDialog by remember { mutableStateOf(false) }
    var showCustomDialog by remember { mutableStateOf(false) }
    var showSettingsDialog by remember { mutableStateOf(false) }

    // 权限请求启动器
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val permissionGranted = permissions.entries.all { it.value } ||
                PermissionHelper.hasStoragePermission(context)

        // Any result closes the custom dialog; on this path a denial always goes to the settings
        // dialog, with no rationale check.
        showCustomDialog = false

        if (permissionGranted) {
            onPermissionGranted()
        } else {
            showSettingsDialog = true
        }
    }

    // 检查初始权限
    if (PermissionHelper.hasStoragePermission(context)) {
        // The check runs on every recomposition; once it passes, the early return emits no
        // dialogs, so any open dialog disappears.
        LaunchedEffect(currentTimestamp) { // 使用时间戳作为键
            onPermissionGranted()
        }
        return
    }

    // 设置页面引导对话框
    if (showSettingsDialog) {
        AlertDialog(
            onDismissRequest = { showSettingsDialog = false; onPermissionDenied() },
            title = { Text("权限被拒绝") },
            text = { Text("您之前拒绝了存储权限，加载本地的 Markdown 必须此权限，请去设置中开启您的存储权限。") },
            confirmButton = {
                Button(onClick = {
                    showSettingsDialog = false
                    PermissionHelper.openAppSettings(context)
                    onPermissionDenied()
                }) { Text("去设置") }
            },
            dismissButton = {
                Button(onClick = {
                    showSettingsDialog = false
                    onPermissionDenied()
                }) { Text("取消") }
            }
        )
    }

    // Android 12 及以上特殊处理
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S ||
        Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2 ||
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The request flow used on API 31, 32 and 33 or above.
        LaunchedEffect(currentTimestamp) { // 使用时间戳作为键
            val permissions = PermissionHelper.storagePermissions
            // A context that is not an Activity, or an empty permission list, leads to the custom
            // dialog rather than the direct request.
            val noRationale = activity != null && permissions.isNotEmpty() &&
                    permissions.any { !PermissionHelper.shouldShowRationale(activity, it) }

            // With an Activity and two permissions, one lacking a rationale is enough to take the
            // direct path.
            if (noRationale) {
                // No rationale: never asked before, or denied for good. The system is asked
                // directly, and only its denial leads to the settings dialog (launcher above).
                launcher.launch(permissions)
                // launch returns before the user answers, so these flags clear at once, and any
                // later dialog comes only from the launcher callback.
                showSettingsDialog = false
                showCustomDialog = false
                showPermissionDialog = false
            } else {
                // 显示自定义对话框
                showCustomDialog = true
                // The other two flags are cleared so only the custom dialog can be visible.
                showPermissionDialog = false
                showSettingsDialog = false
            }
        }

        // 权限请求对话框
        if (showCustomDialog) {
            // Confirm hands the request to the launcher, whose callback closes this dialog and
            // decides between success and the settings dialog.
            AlertDialog(
                onDismissRequest = { showCustomDialog = false; onPermissionDenied() },
                title = { Text("存储权限") },
                text = { Text("加载本地的 Markdown 必须的权限，请允许应用访问设备存储。") },
                confirmButton = {
                    Button(onClick = {
                        showCustomDialog = false
                        launcher.launch(PermissionHelper.storagePermissions)
                    }) { Text("授予权限") }
                },
                dismissButton = {
                    Button(onClick = {
                        showCustomDialog = false
                        onPermissionDenied()
                    }) { Text("取消") }
                }
            )
        }
    } else {
        // Android 11及以下直接使用常规处理方式
        if (showPermissionDialog) {
            // The nested handler has its own launcher and dialogs; both callbacks clear the flag,
            // which removes it from composition before forwarding.
            StoragePermissionHandler(
                onPermissionGranted = {
                    showPermissionDialog = false
                    onPermissionGranted()
                },
                onPermissionDenied = {
                    showPermissionDialog = false
                    onPermissionDenied()
                },
                content = {}
            )
        }

        LaunchedEffect(currentTimestamp) { // 使用时间戳作为键
            // Set once after the first composition, so the nested handler appears on the next
            // recomposition.
            showPermissionDialog = true
        }
    }
}
