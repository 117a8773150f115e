package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$PrivacyAgreementDialogKt` {
    /**
     * The accept label is Bold while the cancel label is SemiBold, so accept reads heavier.
     */
    internal val `lambda$-270806416`: @Composable RowScope.() -> Unit = {
        Text(
            text = "同意",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-1019495254`: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Empty composable that emits nothing when invoked.
     */
    internal val `lambda$-2086667527`: @Composable () -> Unit = {
    }

    internal val `lambda$-576645702`: @Composable () -> Unit = {
        Text(
            text = "欢迎使用 历史地图",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }

    internal val `lambda$1336485354`: @Composable () -> Unit = {
        PrivacyAgreementDialog({})
    }

    /**
     * Surface supplies the theme's surface background and content color. The dialog inside gets an
     * empty lambda as its first argument.
     */
    internal val `lambda$-883128155`: @Composable () -> Unit = {
        Surface(content = `lambda$1336485354`)
    }
}
