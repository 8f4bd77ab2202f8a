package com.elberia.tiduan.core.recognition.jumprope

/** A single side effect requested by the feedback coordinator. */
sealed interface TiduanJumpRopeFeedbackAction {
    /**
     * Only audio cues are requested; each event yields a list of them.
     */
    data class PlayAudio(val cue: TiduanJumpRopeAudioCue) : TiduanJumpRopeFeedbackAction
}
