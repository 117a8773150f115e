package com.bradarel.historymap.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Rect
import coil.request.ImageRequest
import com.bradarel.historymap.download.DownloadManager
import com.bradarel.historymap.download.DownloadTask
import kotlinx.coroutines.CoroutineScope

// Item content of the download task list: builds the remembered callbacks for one task and renders its row.
class MapDownloadItemContent(
    private val items: List<DownloadTask>,
    private val page: Int,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val downloadManager: DownloadManager,
    private val selectedTaskIdsState: MutableState<Set<String>>,
    private val isSelectionModeState: MutableState<Boolean>,
    private val previewImageRequestState: MutableState<ImageRequest?>,
    private val thumbnailBoundsState: MutableState<Rect?>,
    private val showFullScreenImageState: MutableState<Boolean>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Called for each visible row by the lazy list. changed1 carries what the caller already knows
     * about whether the item scope and index changed.
     */
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        changed: Composer,
        changed1: Int
    ) {
        var changed1 = changed1
        sourceInformation(changed, "C152@7074L22:LazyDsl.kt#428nma")
        // If the caller left the item-scope bits unset, record here whether it changed (4) or
        // stayed the same (2), so the skip test below can rely on it.
        if (changed1 and 6 == 0) {
            changed1 =
                changed1 or (if (changed.changed(items)) 4 else 2)
        }
        // The same for the index, using 32 for changed and 16 for unchanged.
        if (changed1 and 48 == 0) {
            changed1 =
                changed1 or (if (changed.changed(index)) 32 else 16)
        }
        // The row is rebuilt unless the flags show no change and the composer is skipping.
        // Otherwise skipToGroupEnd keeps the previous output.
        if (changed1 and 147 != 146 || !changed.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed1,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // The index comes from the lazy list, so items must hold at least as many entries as
            // the list was given. A shorter list throws here.
            val task = this.items[index]
            changed.startReplaceGroup(-1419033298)
            sourceInformation(
                changed,
                "C*615@26408L28,616@26485L666,626@27195L19,627@27266L23,628@27334L213,633@27591L212,638@27847L213,610@26089L2001:MapDownloadScreen.kt#bwyd2o"
            )
            val isFirstPage = page == 0
            // Reading these state values during composition makes every visible row recompose when
            // the selection set or the selection mode changes.
            val isSelected = selectedTaskIdsState.value.contains(task.id)
            val isSelectionMode = isSelectionModeState.value

            sourceInformationMarkerStart(
                changed,
                785516960,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // changed() compares the task with equals, so a new but equal task keeps its cached
            // callbacks. changedInstance() compares context, scope and manager by identity.
            val obj: Any = task
            var `$composer`: Composer = changed
            val invalid = `$composer`.changed(obj)
            var obj2: Any? = `$composer`.rememberedValue()
            // Empty means nothing is stored in this slot yet, which is the row's first
            // composition.
            if (invalid || obj2 === Composer.Companion.Empty) {
                val downloadTaskItem = ToggleTaskSelectionAction(
                    task,
                    selectedTaskIdsState,
                    isSelectionModeState
                )
                obj2 = downloadTaskItem
                `$composer`.updateRememberedValue(downloadTaskItem)
            }
            // Remembered values are matched by position, so these blocks must keep the same order
            // and count on every pass.
            val function0 = obj2 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785520062,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // page is a key because the preview callback captures it. The state holders are not
            // keys because they never change for this instance.
            val invalid1 =
                `$composer`.changed(page) or `$composer`.changedInstance(context) or `$composer`.changed(
                    obj
                )
            var obj3: Any? = `$composer`.rememberedValue()
            if (invalid1 || obj3 === Composer.Companion.Empty) {
                val downloadTaskItem2 = ThumbnailBoundsAction(
                    page,
                    context,
                    task,
                    isSelectionModeState, previewImageRequestState, thumbnailBoundsState,
                    showFullScreenImageState
                )
                obj3 = downloadTaskItem2
                `$composer`.updateRememberedValue(downloadTaskItem2)
            }
            val function1 = obj3 as (Rect) -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785542135,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val invalid2 =
                `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(context) or
                    `$composer`.changed(
                        obj
                    )
            var obj4: Any? = `$composer`.rememberedValue()
            if (invalid2 || obj4 === Composer.Companion.Empty) {
                val openTaskAction = SaveToGalleryAction(
                    task,
                    coroutineScope,
                    context
                )
                obj4 = openTaskAction
                `$composer`.updateRememberedValue(openTaskAction)
            }
            val function2 = obj4 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785544411,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val invalid3 =
                `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(context) or
                    `$composer`.changed(
                        obj
                    )
            var obj5: Any? = `$composer`.rememberedValue()
            if (invalid3 || obj5 === Composer.Companion.Empty) {
                val shareTaskAction = ShareTaskAction(
                    task,
                    coroutineScope,
                    context
                )
                obj5 = shareTaskAction
                `$composer`.updateRememberedValue(shareTaskAction)
            }
            val function3 = obj5 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785546777,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val invalid4 =
                `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(
                    downloadManager
                ) or
                    `$composer`.changed(obj)
            var obj6: Any? = `$composer`.rememberedValue()
            if (invalid4 || obj6 === Composer.Companion.Empty) {
                val pauseTaskAction = PauseDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                obj6 = pauseTaskAction
                `$composer`.updateRememberedValue(pauseTaskAction)
            }
            val function4 = obj6 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785555000,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val invalid5 =
                `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(
                    downloadManager
                ) or
                    `$composer`.changed(obj)
            var obj7: Any? = `$composer`.rememberedValue()
            if (invalid5 || obj7 === Composer.Companion.Empty) {
                val resumeTaskAction = ResumeDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                obj7 = resumeTaskAction
                `$composer`.updateRememberedValue(resumeTaskAction)
            }
            val function5 = obj7 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(
                changed,
                785563193,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val invalid6 =
                `$composer`.changedInstance(coroutineScope) or `$composer`.changedInstance(
                    downloadManager
                ) or
                    `$composer`.changed(obj)
            var obj8: Any? = `$composer`.rememberedValue()
            if (invalid6 || obj8 === Composer.Companion.Empty) {
                val deleteTaskAction = DeleteDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                obj8 = deleteTaskAction
                `$composer`.updateRememberedValue(deleteTaskAction)
            }
            val function6 = obj8 as () -> Unit
            sourceInformationMarkerEnd(`$composer`)
            // The selection flags are passed as fresh values, while all actions go through the
            // cached callbacks above.
            DownloadTaskItem(
                task,
                isFirstPage,
                isSelected,
                isSelectionMode,
                function0,
                function1,
                function2,
                function3,
                function4,
                function5,
                function6,
                `$composer`,
                0,
                0
            )
            // This must close startReplaceGroup on every path through this branch.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else changed.skipToGroupEnd()

    }
}
