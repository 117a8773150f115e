/*
 * Draws one tappable base-map row from a BottomMapItem: a 60 dp image on the left, then a column
 * with the title, a divider and a smaller description. A tap on the row calls the item's onSelect,
 * so the caller decides what choosing a map does, and the row keeps no state of its own.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun BottomMapSettingItem(bottomMapItem: BottomMapItem) {
    // Padding comes before clickable in the chain, so the 8 dp strips above and below lie outside
    // the tap target and its ripple; only the inner content area responds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp)
            .clickable { bottomMapItem.onSelect() },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 设置图片
        Image(
            painter = painterResource(id = bottomMapItem.imageResId),
            contentDescription = "底图图片",
            modifier = Modifier.size(60.dp)
        )

        // 设置图片说明的Column
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题
            Text(
                text = bottomMapItem.title,
                style = MaterialTheme.typography.bodyLarge
            )
            // The divider spans the text column only, not the image, and its 4 dp vertical padding
            // separates the title from the description.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
            )

            // 描述
            Text(
                text = bottomMapItem.description,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
