/*
 * Shared test plumbing. A JUnit rule runs a StubServer per test and points GlobalConfig's API URL
 * and public key at it. Helpers block on a callback or poll for background work, and another drops
 * the download singletons. Compose helpers drive the clock by hand, and a second rule tears down
 * the activities a test launched. advanceUntil and settle expect autoAdvance to be off;
 * ActivitiesRule turns it off before each test, and advanceUntil turns it off again itself.
 */
package com.bradarel.historymap

import androidx.compose.ui.test.onAllNodesWithText

import com.bradarel.historymap.common.GlobalConfig
import com.bradarel.historymap.stub.StubServer
import org.junit.rules.ExternalResource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the server stand-in on 127.0.0.1 and points GlobalConfig at it for one test. */
class StubServerRule : ExternalResource() {
    /**
     * Assigned in before, so it can only be read while a test runs.
     */
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        // GlobalConfig is process-wide. Tests that repoint urlAPI leave it that way until the next
        // before sets it back to a new server.
        GlobalConfig.urlAPI = server.baseUrl
        GlobalConfig.pubKey = server.publicKeyHex
    }

    override fun after() = server.stop()
}

/** Waits for a callback-style call to answer. */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    // A one-shot latch: the callback may fire on any thread. If it never fires within 15 seconds
    // the check fails with "no answer".
    val latch = CountDownLatch(1)
    var result: T? = null
    call { result = it; latch.countDown() }
    check(latch.await(15, TimeUnit.SECONDS)) { "no answer" }
    // The cast is unchecked: a callback that passes null hands null back as T.
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** Polls until the condition holds (background work runs on its own threads). */
fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    // Wall-clock time, not the compose clock, because the awaited work runs on real threads; the
    // condition is rechecked every 20 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Drops the process-wide download manager and database, so each test starts on its own files. */
fun resetDownloads() {
    for (type in listOf(com.bradarel.historymap.download.DownloadManager::class.java, com.bradarel.historymap.download.DownloadDatabase::class.java)) {
        // Both singletons are reached through their static INSTANCE field by reflection. Only the
        // database is closed; the manager's reference is just cleared.
        val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? com.bradarel.historymap.download.DownloadDatabase)?.close()
        field.set(null, null)
    }
}

/**
 * Advances the compose clock by hand until the condition holds: with the clock left to run on its
 * own, an endless animation (such as InkLoadingAnimation) keeps compose from ever being idle.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.advanceUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    // autoAdvance is turned off on every call, so the clock stays hand-driven even in a test that
    // did not set it up.
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves compose time 50 ms, runs main-looper tasks due within 50 ms, then
        // sleeps 10 ms of real time so background threads can post results. The 15 s limit is wall
        // time.
        mainClock.advanceTimeBy(50)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Whether any node shows this text. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Lets the hand-driven clock run a few frames (after a click that changes what is shown). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.settle() {
    // 300 ms of compose time, then every task already queued on the main looper runs.
    mainClock.advanceTimeBy(300)
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** Whether any node has this content description. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithContentDescriptionExists(description: String) =
    onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

/**
 * Activities a test started, destroyed after it: a composition left running (an endless animation)
 * would keep every later test's compose from getting idle.
 */
class ActivitiesRule(private val compose: androidx.compose.ui.test.junit4.ComposeTestRule) : ExternalResource() {
    private val controllers = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    // the tests drive the clock themselves (advanceUntil, settle)
    override fun before() {
        compose.mainClock.autoAdvance = false
    }

    // Without an intent the plain builder is used. setup takes the activity through creation to
    // resumed, and its controller is kept for teardown.
    fun <T : android.app.Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T =
        (if (intent == null) org.robolectric.Robolectric.buildActivity(type) else org.robolectric.Robolectric.buildActivity(type, intent))
            .setup().also { controllers.add(it) }.get()

    override fun after() {
        // Each teardown is wrapped in runCatching, so one activity that throws while pausing,
        // stopping or destroying does not stop the rest.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
    }
}
