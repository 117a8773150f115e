/*
 * Renders one row of a lazy download-task list through direct composer calls. invoke looks up the
 * task at the given index and reads the selection state. It then builds seven row callbacks and
 * passes them, with the task, to DownloadTaskItem. Each callback is kept in a composer slot and
 * rebuilt only when one of its keys changes, so recompositions reuse the same instances. The
 * MutableState holders are shared with the surrounding screen: the selection and thumbnail actions
 * receive them, and the reads of their values here make the row recompose when they change.
 * Groups, slot reads and trace calls must run in the order shown on every pass.
 */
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
     * Called for each visible row by the lazy list. changed carries what the caller already knows
     * about whether the item scope and index changed.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // dirty starts from the caller's flags and gains one bit pair for each parameter whose
        // change status the caller left open.
        var dirty = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // When neither bit of 6 is set, the caller gave no answer for itemScope, so the composer
        // compares it itself; 4 records a change and 2 records none.
        if (dirty and 6 == 0) {
            dirty =
                dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Same check for index, using the bits of 48: 32 means changed, 16 means unchanged.
        if (dirty and 48 == 0) {
            dirty =
                dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body runs unless the masked flags equal exactly 146 while the composer is skipping.
        // Example: with changed = 0 and an unchanged scope and index, dirty becomes 2 or 16 = 18;
        // 18 and 147 is 18, not 146, so the row is composed. The skip path calls skipToGroupEnd so
        // the composer still moves past this row's content.
        if (dirty and 147 != 146 || !composer.skipping) {
            // Start and end are both guarded by isTraceInProgress, so a trace event opened here is
            // always closed after the row.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie inside items; otherwise the lookup throws before any group is opened.
            val task = items[index]
            // This group is closed by endReplaceGroup after DownloadTaskItem, and every remembered
            // slot below belongs to it.
            composer.startReplaceGroup(-1419033298)
            sourceInformation(
                composer,
                "C*615@26408L28,616@26485L666,626@27195L19,627@27266L23,628@27334L213,633@27591L212,638@27847L213,610@26089L2001:MapDownloadScreen.kt#bwyd2o"
            )
            // Only page 0 counts as the first page; any other value, negative included, gives
            // false.
            val isFirstPage = page == 0
            // Reading both state values during composition makes this row recompose when the
            // selection set or the selection mode changes.
            val isSelected = selectedTaskIdsState.value.contains(task.id)
            val isSelectionMode = isSelectionModeState.value

            // Each of the seven remember blocks reads the next slot by position, so their order
            // must stay fixed and none may be skipped conditionally, or a later block would read
            // another callback's slot.
            sourceInformationMarkerStart(
                composer,
                785516960,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // The toggle action is keyed on task only; the state holders it receives are class
            // fields that do not change for the life of this object.
            val toggleSelectionKeysChanged = composer.changed(task)
            var rememberedToggleSelection: Any? = composer.rememberedValue()
            // Empty marks a slot that has never been written; in that case, as on a key change, a
            // new action is built and stored.
            if (toggleSelectionKeysChanged || rememberedToggleSelection === Composer.Companion.Empty) {
                val toggleTaskSelectionAction = ToggleTaskSelectionAction(
                    task,
                    selectedTaskIdsState,
                    isSelectionModeState
                )
                rememberedToggleSelection = toggleTaskSelectionAction
                composer.updateRememberedValue(toggleTaskSelectionAction)
            }
            // The cast relies on the slot holding the action stored by this block.
            val onToggleSelection = rememberedToggleSelection as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785520062,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // The keys are joined with or rather than || so every changed call runs; each call
            // compares and records its own key, and short-circuiting would leave later keys
            // unrecorded. Example: if page changed, context and task are still compared and
            // stored.
            val thumbnailClickKeysChanged =
                composer.changed(page) or composer.changedInstance(context) or composer.changed(
                    task
                )
            var rememberedThumbnailClick: Any? = composer.rememberedValue()
            if (thumbnailClickKeysChanged || rememberedThumbnailClick === Composer.Companion.Empty) {
                // Four state holders are handed to the action, but only page, context and task
                // decide when it is rebuilt.
                val thumbnailBoundsAction = ThumbnailBoundsAction(
                    page,
                    context,
                    task,
                    isSelectionModeState, previewImageRequestState, thumbnailBoundsState,
                    showFullScreenImageState
                )
                rememberedThumbnailClick = thumbnailBoundsAction
                composer.updateRememberedValue(thumbnailBoundsAction)
            }
            val onThumbnailClick = rememberedThumbnailClick as (Rect) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785542135,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // coroutineScope and context are compared as instances with changedInstance, while
            // task goes through changed.
            val saveToGalleryKeysChanged =
                composer.changedInstance(coroutineScope) or composer.changedInstance(context) or
                    composer.changed(
                        task
                    )
            var rememberedSaveToGallery: Any? = composer.rememberedValue()
            if (saveToGalleryKeysChanged || rememberedSaveToGallery === Composer.Companion.Empty) {
                val saveToGalleryAction = SaveToGalleryAction(
                    task,
                    coroutineScope,
                    context
                )
                rememberedSaveToGallery = saveToGalleryAction
                composer.updateRememberedValue(saveToGalleryAction)
            }
            val onSaveToGallery = rememberedSaveToGallery as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785544411,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // These keys match the save-to-gallery keys, yet the share action has its own slot, so
            // the two actions are remembered apart.
            val shareKeysChanged =
                composer.changedInstance(coroutineScope) or composer.changedInstance(context) or
                    composer.changed(
                        task
                    )
            var rememberedShare: Any? = composer.rememberedValue()
            if (shareKeysChanged || rememberedShare === Composer.Companion.Empty) {
                val shareTaskAction = ShareTaskAction(
                    task,
                    coroutineScope,
                    context
                )
                rememberedShare = shareTaskAction
                composer.updateRememberedValue(shareTaskAction)
            }
            val onShare = rememberedShare as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785546777,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            // Pause, resume and delete share the keys scope, manager and task, so a new
            // DownloadManager instance rebuilds all three actions.
            val pauseKeysChanged =
                composer.changedInstance(coroutineScope) or composer.changedInstance(
                    downloadManager
                ) or
                    composer.changed(task)
            var rememberedPause: Any? = composer.rememberedValue()
            if (pauseKeysChanged || rememberedPause === Composer.Companion.Empty) {
                val pauseDownloadAction = PauseDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                rememberedPause = pauseDownloadAction
                composer.updateRememberedValue(pauseDownloadAction)
            }
            val onPause = rememberedPause as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785555000,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val resumeKeysChanged =
                composer.changedInstance(coroutineScope) or composer.changedInstance(
                    downloadManager
                ) or
                    composer.changed(task)
            var rememberedResume: Any? = composer.rememberedValue()
            if (resumeKeysChanged || rememberedResume === Composer.Companion.Empty) {
                val resumeDownloadAction = ResumeDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                rememberedResume = resumeDownloadAction
                composer.updateRememberedValue(resumeDownloadAction)
            }
            val onResume = rememberedResume as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                785563193,
                "CC(remember):MapDownloadScreen.kt#9igjgp"
            )
            val deleteKeysChanged =
                composer.changedInstance(coroutineScope) or composer.changedInstance(
                    downloadManager
                ) or
                    composer.changed(task)
            var rememberedDelete: Any? = composer.rememberedValue()
            if (deleteKeysChanged || rememberedDelete === Composer.Companion.Empty) {
                val deleteDownloadAction = DeleteDownloadAction(
                    coroutineScope,
                    downloadManager,
                    task
                )
                rememberedDelete = deleteDownloadAction
                composer.updateRememberedValue(deleteDownloadAction)
            }
            val onDelete = rememberedDelete as () -> Unit
            sourceInformationMarkerEnd(composer)
            // The row is composed with the composer passed in, so it belongs to the group opened
            // above, and both trailing ints are passed as 0.
            DownloadTaskItem(
                task,
                isFirstPage,
                isSelected,
                isSelectionMode,
                onToggleSelection,
                onThumbnailClick,
                onSaveToGallery,
                onShare,
                onPause,
                onResume,
                onDelete,
                composer,
                0,
                0
            )
            // Closing the group here matches the startReplaceGroup call; an early return between
            // the two would leave the composer unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else composer.skipToGroupEnd()

    }
}
