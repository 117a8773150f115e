/*
 * Tests MapDownloadScreen inside a bare ComponentActivity, with tasks prepared through
 * DownloadManager against the StubServer. Tasks are added and awaited before setContent, so the
 * screen's first load sees their settled status. The screen shows tasks on pages by status and has
 * a selection mode for deleting or saving to the gallery. Saving asks for the image-read
 * permission first, and the test delivers the result by hand.
 */
package com.bradarel.historymap.ui.screen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.download.DownloadManager
import com.bradarel.historymap.download.DownloadStatus
import com.bradarel.historymap.resetDownloads
import com.bradarel.historymap.waitUntil
import com.bradarel.historymap.advanceUntil
import com.bradarel.historymap.shows
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.bradarel.historymap.ActivitiesRule
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import android.Manifest
import android.provider.MediaStore
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class MapDownloadScreenTest {
    @get:Rule
    val stub = StubServerRule()
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val activities = ActivitiesRule(compose)

    @After
    fun tearDown() = resetDownloads()

    @Test
    fun pagesShowTheirTasksAndSelectedOnesAreDeleted() {
        val activity = activities.launch(ComponentActivity::class.java)
        val manager = DownloadManager.getInstance(activity)
        Thread.sleep(500)
        val done = runBlocking { manager.addDownloadTask(stub.server.baseUrl + "/images/map1.png", "大明舆地图", "明代舆图") }.task!!
        // With autoStart false the second task never starts. It stays on the downloading page with
        // a waiting label.
        runBlocking { manager.addDownloadTask(stub.server.baseUrl + "/images/map2.png", "京城全图", autoStart = false) }
        waitUntil { manager.getDownloadTask(done.id)?.status == DownloadStatus.COMPLETED }
        // The screen is composed only after the first task has completed.
        activity.setContent { MapDownloadScreen(onBack = {}) }

        // The completed page shows first: the finished task is listed and the waiting one is
        // absent.
        compose.advanceUntil { compose.shows("大明舆地图") }
        compose.onNodeWithText("京城全图").assertDoesNotExist()
        compose.onNodeWithText("下载中").performClick()
        compose.advanceUntil { compose.shows("京城全图") && compose.shows("等待中", substring = true) }

        compose.onNodeWithText("已完成").performClick()
        compose.advanceUntil { !compose.shows("京城全图") }
        // Selection mode is entered through the icon's content description. Tapping a row selects
        // it, and delete leaves the completed page showing its empty text.
        compose.onNodeWithContentDescription("选择").performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithText("大明舆地图").performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithContentDescription("删除").performClick()
        compose.advanceUntil { compose.shows("暂无已完成的任务") }
        compose.onNodeWithText("大明舆地图").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun selectedCompletedImagesAreSavedToTheGallery() {
        val activity = activities.launch(ComponentActivity::class.java)
        val manager = DownloadManager.getInstance(activity)
        Thread.sleep(500)
        val tasks = listOf("map1.png" to "大明舆地图", "map2.png" to "京城全图").map { (file, title) ->
            runBlocking { manager.addDownloadTask(stub.server.baseUrl + "/images/" + file, title) }.task!!
        }
        // Both downloads must finish before the screen is composed, so both appear on the
        // completed page.
        waitUntil { tasks.all { manager.getDownloadTask(it.id)?.status == DownloadStatus.COMPLETED } }
        activity.setContent { MapDownloadScreen(onBack = {}) }
        compose.advanceUntil { compose.shows("京城全图") }

        compose.onNodeWithContentDescription("选择").performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithContentDescription("全选").performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.onNodeWithContentDescription("保存到相册").performClick()
        // never asked before: the system asks, not the dialog that tells of an earlier denial
        compose.advanceUntil { shadowOf(activity).lastRequestedPermission != null }
        compose.onNodeWithText("权限被拒绝").assertDoesNotExist()
        val request = shadowOf(activity).lastRequestedPermission
        // Only READ_MEDIA_IMAGES is requested.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The permission is granted on the shadow application, and the result is then passed to
        // the activity directly, since no system dialog runs here.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        compose.advanceUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast())
        // Only rows inserted into the external images collection count as saved images.
        val saved = shadowOf(activity.contentResolver).insertStatements
            .filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
            .map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
        // Each saved image is named after its downloaded file with a .jpeg extension, whatever the
        // source type. Both selected tasks are saved.
        assertEquals(tasks.map { java.io.File(manager.getDownloadTask(it.id)!!.savedPath).nameWithoutExtension + ".jpeg" }.sorted(), saved.sorted())
    }
}
