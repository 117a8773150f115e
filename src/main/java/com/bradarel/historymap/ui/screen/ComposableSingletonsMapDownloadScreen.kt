/*
 * Holds the fixed pieces of the download screen UI as shared composable lambdas. These are the
 * search, selection and batch-action icons, a storage usage card, the loading and error slots for
 * async thumbnails, and text-and-icon pairs for each row's overflow menu. Every piece reads only
 * theme values and resources while composing, so it follows the current MaterialTheme.
 * DownloadTaskItem takes the thumbnail slots and menu pairs from here and refers to this object by
 * its exact backtick name.
 */
package com.bradarel.historymap.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.bradarel.historymap.R

/**
 * Each val holds one composable lambda that captures nothing, so a single shared instance serves
 * every caller and recomposition. Content has to stay free of captured state for that sharing to
 * hold.
 */
object `ComposableSingletons$MapDownloadScreenKt` {
  /**
   * Text with no style given, so it takes the text style of whatever slot it is placed in.
   */
  internal val searchPlaceholder: @Composable () -> Unit = @Composable {
    Text("搜索任务...")
  }

  /**
   * Icon-only controls like this one rely on contentDescription as their only accessible label.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Search, contentDescription = "搜索")
  }

  internal val clearIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Clear, contentDescription = "清除")
  }

  internal val selectAllIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Check, contentDescription = "全选")
  }

  internal val shareSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Share, contentDescription = "分享")
  }

  internal val saveSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Save, contentDescription = "保存到相册")
  }

  /**
   * The error tint marks the delete action as destructive. The text form of this action uses the
   * same colour.
   */
  internal val deleteSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(
    imageVector = Icons.Default.Delete,
    contentDescription = "删除",
    tint = MaterialTheme.colorScheme.error)
  }

  internal val startSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "开始")
  }

  internal val pauseSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Pause, contentDescription = "暂停")
  }

  /**
   * Draws exactly what deleteSelectedIcon draws, with the same description and error tint.
   */
  internal val removeSelectedIcon: @Composable () -> Unit = @Composable {
    Icon(
    imageVector = Icons.Default.Delete,
    contentDescription = "删除",
    tint = MaterialTheme.colorScheme.error)
  }

  /**
   * The size is pinned because a drawable painter otherwise sizes the icon from its own intrinsic
   * size. 24 dp keeps it the same size as the vector icons beside it.
   */
  internal val selectionModeIcon: @Composable () -> Unit = @Composable {
    Icon(
    painter = painterResource(R.drawable.event_list),
    contentDescription = "选择",
    modifier = Modifier.size(24.dp))
  }

  /**
   * Draws the same vector as searchIcon but fixes its size through the modifier, matching the 24
   * dp given to selectionModeIcon.
   */
  internal val fixedSizeSearchIcon: @Composable () -> Unit = @Composable {
    Icon(
    imageVector = Icons.Default.Search,
    contentDescription = "搜索",
    modifier = Modifier.size(24.dp))
  }

  /**
   * The ColumnScope receiver lets Card accept this lambda directly as its content slot.
   */
  internal val storageUsageRow: @Composable ColumnScope.() -> Unit = @Composable {
    // Filling the width lets the Center arrangement place the text mid-card, with 16 dp of padding
    // inside the card edges.
    Row(
    modifier = Modifier.fillMaxWidth().padding(16.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "已使用 0.0B/总共 257.6GB",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  /**
   * The content lambda is read only when this runs, after the object is initialised, so
   * declaration order inside the object does not matter.
   */
  internal val storageUsageCard: @Composable () -> Unit = @Composable {
    // cardColors takes surfaceContainer as the container colour, and cardElevation takes 4 dp as
    // the resting elevation. The card spans the full width and gets storageUsageRow as its
    // content.
    Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainer),
    elevation = CardDefaults.cardElevation(4.dp),
    content = storageUsageRow)
  }

  /**
   * This is the loading slot for a subcomposed async image. Filling the whole image area keeps the
   * animation centred however large the image bounds are.
   */
  internal val thumbnailLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
      // In the 64 dp thumbnail that DownloadTaskItem draws, this 48 dp animation leaves 8 dp free
      // on each side.
      InkLoadingAnimation(size = 48.dp)
    }
  }

  /**
   * This is the error slot. The background fills the area so a failed image still shows a visible
   * placeholder, and the icon is decorative, so it has no description.
   */
  internal val thumbnailError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(
    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
    contentAlignment = Alignment.Center) {
      // At 36 dp inside the 64 dp thumbnail, the icon leaves 14 dp on each side.
      Icon(
        painter = painterResource(R.drawable.download_for_offline),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  /**
   * The text and icon pairs from here on fill the text and leadingIcon slots of DropdownMenuItem
   * in DownloadTaskItem's overflow menu. First-page rows get share, save and delete; other rows
   * get pause or resume, then delete.
   */
  internal val shareMenuText: @Composable () -> Unit = @Composable {
    Text("分享")
  }

  /**
   * A null description keeps screen readers from announcing the icon, so the meaning must come
   * from the text label that goes with it.
   */
  internal val shareMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Share, contentDescription = null)
  }

  internal val saveToGalleryMenuText: @Composable () -> Unit = @Composable {
    Text("保存到相册")
  }

  internal val saveToGalleryMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Save, contentDescription = null)
  }

  internal val deleteCompletedMenuText: @Composable () -> Unit = @Composable {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }

  internal val deleteCompletedMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
    imageVector = Icons.Default.Delete,
    contentDescription = null,
    tint = MaterialTheme.colorScheme.error)
  }

  /**
   * Offered only while the task's status is DOWNLOADING. The resume pair takes its place
   * otherwise.
   */
  internal val pauseMenuText: @Composable () -> Unit = @Composable {
    Text("暂停")
  }

  internal val pauseMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Pause, contentDescription = null)
  }

  /**
   * Labels the resume action, which DownloadTaskItem offers for every status other than
   * DOWNLOADING.
   */
  internal val resumeMenuText: @Composable () -> Unit = @Composable {
    Text("开始")
  }

  internal val resumeMenuIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
  }

  /**
   * The delete on other pages has its own pair, with the same red text and icon as the first-page
   * delete.
   */
  internal val deleteDownloadingMenuText: @Composable () -> Unit = @Composable {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }

  internal val deleteDownloadingMenuIcon: @Composable () -> Unit = @Composable {
    Icon(
    imageVector = Icons.Default.Delete,
    contentDescription = null,
    tint = MaterialTheme.colorScheme.error)
  }
}
