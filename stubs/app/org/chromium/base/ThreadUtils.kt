// Stand-in for Chromium's org.chromium.base.ThreadUtils, which no package registry serves:
// only the one member the app calls, runOnUiThread, posting to the main looper.
package org.chromium.base

import android.os.Handler
import android.os.Looper

object ThreadUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun runOnUiThread(r: Runnable) {
        // Always posts, even when called on the main thread, whereas Chromium's runOnUiThread runs
        // the task at once there.
        mainHandler.post(r)
    }
}
