/*
 * Wraps the edit-submission inputs in a no-argument callable, so the object can be passed wherever
 * a () -> Unit is expected and run later. The plain values are fixed when the object is built. The
 * MutableState holders are shared with the caller's Compose state, so whatever
 * prepareAndSubmitEdit reads or writes through them is the same state the UI observes.
 */
package com.elberia.tiduan.feature.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.feature.home.TiduanLocalVideoDraft
import com.elberia.tiduan.feature.home.TiduanVideoUploadDurationOption
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Callback that prepares the edited media and submits the record edit. */
internal class TiduanExerciseRecordEditPrepareAction(
    private val localVideoFile: File,
    private val editSelectedVideoUploadOption: TiduanVideoUploadDurationOption?,
    private val editLocalVideoDraft: TiduanLocalVideoDraft?,
    private val coroutineScope: CoroutineScope,
    private val mode: TiduanExerciseRecordResultMode.Edit,
    private val selectedTargetIdsForSave: Set<String>,
    private val matchScoreInput: ProfileRecordEditMatchScoreInput?,
    private val scoreTextState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val isPreparingVideoUpdateState: MutableState<Boolean>,
    private val editMediaErrorMessageState: MutableState<String>,
    private val context: Context,
    private val record: TiduanExerciseRecordView,
    private val editVideoDurationMsState: MutableState<Long>,
    private val editCoverFrameTimeMsState: MutableState<Long>
) : () -> Unit {
    /**
     * Nothing is re-captured on a call, so changed selections or files need a new instance.
     */
    override fun invoke() {
        // All constructor values are passed through unchanged and by position, so this order must
        // stay in step with prepareAndSubmitEdit's parameters.
        prepareAndSubmitEdit(
            localVideoFile,
            editSelectedVideoUploadOption,
            editLocalVideoDraft,
            coroutineScope,
            mode,
            selectedTargetIdsForSave,
            matchScoreInput,
            scoreTextState,
            noteState,
            isPreparingVideoUpdateState,
            editMediaErrorMessageState,
            context,
            record,
            editVideoDurationMsState,
            editCoverFrameTimeMsState
        )
    }
}
