/*
 * Shows the consent dialog for the user agreement and privacy policy. Agreeing fades the dialog
 * out and then calls onAgree; refusing or dismissing it finishes the hosting Activity. A
 * remembered visibility flag drives AnimatedVisibility. A main-looper Handler delays onAgree by
 * 500 ms so the fade can run before the caller reacts. The body is an annotated string with a
 * styled link span, and tapping it opens the agreement URL from GlobalConfig in a viewer app.
 */
package com.bradarel.historymap.ui.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.ui.theme.HistoryMapAndroidTheme

/**
 * onAgree runs on the main thread 500 ms after the agree tap. Nothing in this function stores the
 * user's choice.
 */
@Composable
fun PrivacyAgreementDialog(
    onAgree: () -> Unit
) {
    // Used both to finish the Activity and to start the viewer intent. The as? cast turns each
    // finish call into a no-op when the context is not an Activity.
    val context = LocalContext.current
    // Starts visible; only the agree button sets it false, which starts the fade-out.
    val showDialog = remember { mutableStateOf(true) }
    // Main-looper handler so onAgree runs on the UI thread; remembered so recompositions reuse it.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Hiding goes through this fade rather than removing the dialog at once; the agree delay
    // depends on it.
    AnimatedVisibility(
        visible = showDialog.value,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // A back press or a tap outside the dialog goes to onDismissRequest, which finishes the
        // Activity just as the refuse button does. Neither path calls onAgree.
        AlertDialog(
            onDismissRequest = { (context as? Activity)?.finish() },
            confirmButton = {
                ElevatedButton(
                    onClick = {
                        showDialog.value = false
                        // Let the fade-out finish before continuing
                        handler.postDelayed(onAgree, 500L)
                    },
                    modifier = Modifier.padding(end = 8.dp),
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.elevatedButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 2.dp)
                ) {
                    // Bold, title-sized label paired with the filled primary colours marks
                    // agreeing as the primary action.
                    Text(
                        "同意",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { (context as? Activity)?.finish() },
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    // The outlined style and onSurfaceVariant content colour keep refusal visually
                    // secondary to the agree button.
                    Text("不同意")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Map,
                    contentDescription = "地图图标",
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            },
            title = {
                Text("《历史地图》用户协议和隐私政策概述")
            },
            text = {
                val annotatedText = buildAnnotatedString {
                    // This lead-in is appended before the annotation is pushed, so it carries
                    // neither the URL tag nor the link style.
                    append("本应用需联网调用在线地图数据权限。有关个人信息处理的详情可参阅 ")

                    // Tags the link text with the agreement URL until pop() closes the tag.
                    pushStringAnnotation("URL", GlobalConfig.agreementUrl)
                    // The link text is exactly 10 characters, so after this append the range from
                    // length - 10 to length covers it and nothing before it.
                    append("《历史地图》隐私政策")
                    // Offsets count back from the current end, so changing the link text means
                    // revising the 10.
                    addStyle(
                        style = SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = TextDecoration.Underline,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        start = this.length - 10,
                        end = this.length
                    )
                    // Closes the annotation opened by pushStringAnnotation, so the URL tag spans
                    // only the link text.
                    pop()

                    // Appended after pop(), so this text carries neither the URL tag nor the link
                    // style.
                    append("、权限使用说明。请仔细阅读以上声明。点击“同意”，即表示您同意相关隐私政策，使用本APP的服务功能。")
                }

                Text(
                    text = annotatedText,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 20.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .clickable {
                            // Any tap on the text opens the agreement, not only the styled span;
                            // the URL tag isn't read here.
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(GlobalConfig.agreementUrl)
                            )
                            // Started from the dialog's context, so the viewer opens over the
                            // Activity while the dialog stays up underneath. Reading the policy
                            // never triggers onAgree.
                            context.startActivity(intent)
                        }
                        .padding(bottom = 8.dp)
                )
            },
            shape = MaterialTheme.shapes.extraLarge,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 12.dp,
        )
    }
}

/**
 * Design-time preview only, drawn on a Nexus 5 sized frame with a background.
 */
@Preview(showBackground = true, device = Devices.NEXUS_5)
@Composable
fun PrivacyAgreementDialogPreview() {
    // The theme wrapper makes the MaterialTheme colours, shapes and typography read by the dialog
    // resolve to the app's values instead of the defaults.
    HistoryMapAndroidTheme {
        // No-op callback, so agreeing in the preview only hides the dialog.
        PrivacyAgreementDialog(onAgree = {})
    }
}
