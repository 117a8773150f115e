/*
 * Tests DownloadManager, its DAO and ImageSaver under Robolectric. Downloads run on background
 * threads against the StubServer, so tests poll task status with waitUntil and read tasks back
 * through the DAO. DownloadManager and DownloadDatabase are held as singletons, and tearDown drops
 * both after each test.
 */
package com.bradarel.historymap.download

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.bradarel.historymap.StubServerRule
import com.bradarel.historymap.common.ImageSaver
import com.bradarel.historymap.resetDownloads
import com.bradarel.historymap.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val stub = StubServerRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetDownloads()

    private fun manager(): DownloadManager = DownloadManager.getInstance(context).also { Thread.sleep(500) }
    /**
     * The expected bytes come from the same resource files whose downloads the tests compare
     * against.
     */
    private fun image(name: String) = javaClass.getResourceAsStream("/stubdata/images/$name")!!.readBytes()
    /**
     * DAO reads are wrapped in runBlocking, so the polling conditions can call them as plain
     * functions.
     */
    private fun DownloadManager.task(id: String) = runBlocking { dao.getTaskById(id) }
    private fun DownloadManager.status(id: String) = task(id)?.status

    @Test
    fun addedTaskDownloadsOverHttpAndCompletes() = runBlocking {
        val manager = manager()
        val url = stub.server.baseUrl + "/images/map1.png"
        // addDownloadTask reports a status string with the task. Adding the same URL again reports
        // duplicate, and the final count shows no second task was created.
        val added = manager.addDownloadTask(url, "大明舆地图", "明代舆图")
        assertEquals("added", added.status)
        assertEquals("duplicate", manager.addDownloadTask(url, "again").status)
        waitUntil { manager.status(added.task!!.id) == DownloadStatus.COMPLETED }
        val task = manager.dao.getTaskById(added.task!!.id)!!
        // The task's tag takes the URL's file extension.
        assertEquals("png", task.tag)
        assertArrayEquals(image("map1.png"), File(task.savedPath).readBytes())
        // The saved path can be looked up again by URL once the task is complete.
        assertEquals(task.savedPath, manager.getCompletedLocalPathByUrl(url))

        // a failure is FAILED with its message
        val missing = manager.addDownloadTask(stub.server.baseUrl + "/images/none.png", "缺失")
        waitUntil { manager.status(missing.task!!.id) == DownloadStatus.FAILED }
        // An HTTP failure leaves the task FAILED, with "HTTP 404" as its error.
        assertEquals("HTTP 404", manager.dao.getTaskById(missing.task!!.id)!!.error)

        assertTrue(manager.deleteDownload(task.id))
        assertNull(manager.dao.getTaskById(task.id))
        // One left: the map1 task is deleted, the duplicate added nothing, and the failed task
        // remains.
        assertEquals(1, manager.getDownloadTaskCount())
    }

    @Test
    fun pausedDownloadResumesToTheEnd() = runBlocking {
        val manager = manager()
        val id = manager.addDownloadTask(stub.server.baseUrl + "/images/map3.png", "乾隆京城全图").task!!.id
        // Waiting for the first bytes makes the pause land mid-transfer, which the assert on a
        // size below the total confirms.
        waitUntil { (manager.task(id)?.downloadedSize ?: 0) > 0 }
        assertTrue(manager.pauseDownload(id))
        Thread.sleep(300)
        val paused = manager.dao.getTaskById(id)!!
        assertEquals(DownloadStatus.PAUSED, paused.status)
        assertTrue(paused.downloadedSize < paused.totalSize)
        // Another 300 ms must not grow downloadedSize, showing the transfer really stopped.
        Thread.sleep(300)
        assertEquals(paused.downloadedSize, manager.dao.getTaskById(id)!!.downloadedSize)
        // Resuming carries on to completion, and the file matches the source byte for byte.
        assertTrue(manager.resumeDownload(id))
        waitUntil { manager.status(id) == DownloadStatus.COMPLETED }
        assertArrayEquals(image("map3.png"), File(manager.dao.getTaskById(id)!!.savedPath).readBytes())
    }

    @Test
    fun quickResumeAfterPauseRunsToTheEnd() = runBlocking {
        val manager = manager()
        val id = manager.addDownloadTask(stub.server.baseUrl + "/images/map3.png", "乾隆京城全图").task!!.id
        waitUntil { (manager.task(id)?.downloadedSize ?: 0) > 0 }
        // Pause and resume back to back, with no wait: the resume must not be lost, and the file
        // must still complete intact.
        assertTrue(manager.pauseDownload(id))
        assertTrue(manager.resumeDownload(id))
        waitUntil { manager.status(id) == DownloadStatus.COMPLETED }
        assertArrayEquals(image("map3.png"), File(manager.dao.getTaskById(id)!!.savedPath).readBytes())
    }

    @Test
    fun daoCountsAndSearchesByTitle() = runBlocking {
        val dao = DownloadDatabase.getInstance(context).downloadTaskDao()
        // Three tasks: completed, downloading and paused. Only a and b have totals, so the total
        // size is 10 + 5 = 15.
        dao.insert(DownloadTask("a", "u1", "大明舆地图", "明代", status = DownloadStatus.COMPLETED, totalSize = 10, createTime = 1))
        dao.insert(DownloadTask("b", "u2", "京城全图", "清代", status = DownloadStatus.DOWNLOADING, totalSize = 5, createTime = 2))
        dao.insert(DownloadTask("c", "u3", "长江图", "清代舆图", status = DownloadStatus.PAUSED, createTime = 3))
        assertEquals(3, dao.getTaskCount())
        assertEquals(1, dao.getFinishedTaskCount())
        // Unfinished counts both the downloading and the paused task: 2.
        assertEquals(2, dao.getUnfinishedTaskCount())
        assertEquals(1, dao.getDownloadingTaskCount())
        assertEquals(15L, dao.getAllTasksTotalSizeBytes())
        // The key appears only in the descriptions of b and c, so the title search also matches
        // the description; results are newest createTime first (3, then 2).
        assertEquals(listOf("c", "b"), dao.searchAllTasksByTitle("清代").map { it.id })
        // c is paused, yet the downloading search finds it, so that search covers all unfinished
        // tasks.
        assertEquals(listOf("c"), dao.searchDownloadingTasksByTitle("江").map { it.id })
        assertEquals(emptyList<String>(), dao.searchCompletedTasksByTitle("江").map { it.id })
        assertEquals(listOf("c"), dao.getTasksByStatus(DownloadStatus.PAUSED).map { it.id })
        // Once c is marked completed, the completed search for the shared character returns c
        // (createTime 3) before a (1).
        dao.update(dao.getTaskById("c")!!.copy(status = DownloadStatus.COMPLETED, error = "x"))
        assertEquals(listOf("c", "a"), dao.searchCompletedTasksByTitle("图").map { it.id })
    }

    @Test
    fun imageSaverWritesAMediaStoreEntry() = runBlocking {
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        // A stream is registered for the first inserted images row (id 1), so the bytes the saver
        // writes can be inspected.
        resolver.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertTrue(ImageSaver.saveBitmapToGallery(context, bitmap, "a.jpeg").success)
        val insert = resolver.insertStatements.single()
        assertEquals("a.jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // JPEG data starts with the byte 0xFF, so the bitmap was written as JPEG.
        assertEquals(0xFF.toByte(), written.toByteArray()[0])
        // After writing, a single update sets IS_PENDING to 0.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        // a media store that refuses the entry is a failed save
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // A provider whose insert returns null makes the save report success false.
        assertFalse(ImageSaver.saveBitmapToGallery(context, bitmap, "b.jpeg").success)
    }
}
