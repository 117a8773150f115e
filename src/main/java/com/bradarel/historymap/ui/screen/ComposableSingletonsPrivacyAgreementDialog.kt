/*
 * Collects stateless composable lambdas for a dialog: row-scoped action labels, an empty slot, a
 * title in the theme's primary colour, and a preview pair in which the Surface wrapper reuses the
 * dialog preview lambda.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$PrivacyAgreementDialogKt` {
    internal val agreeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "同意",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses SemiBold, so this label carries less weight than the Bold label above.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Renders nothing, for a slot that must be supplied but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val welcomeTitle: @Composable () -> Unit = {
        Text(
            text = "欢迎使用 历史地图",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Passes a no-op lambda as the dialog's callback, so invoking it in the preview has no effect.
     */
    internal val dialogPreview: @Composable () -> Unit = {
        PrivacyAgreementDialog({})
    }

    /**
     * Reads dialogPreview, which is declared above. Object properties initialise in order, so
     * moving this line first would pass null.
     */
    internal val dialogPreviewSurface: @Composable () -> Unit = {
        Surface(content = dialogPreview)
    }
}
