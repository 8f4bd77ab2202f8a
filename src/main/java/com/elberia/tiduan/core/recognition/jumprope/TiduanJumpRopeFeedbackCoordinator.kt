/*
 * Turns each feedback event into the audio cues to play, and keeps memory between calls so that
 * prompts and countdown cues are not repeated. The actions method sends the event to one of three
 * phase handlers and adds a Ding when a jump was counted. It then records the phase, so the next
 * call can tell when DetectingPerson is entered. Prompt timers and cue flags are cleared by reset
 * or by the phase handlers. The interval checks assume that nowMs does not go backwards between
 * calls.
 */
package com.elberia.tiduan.core.recognition.jumprope

/**
 * Both intervals use the same milliseconds as event.nowMs; by default Stand repeats every 10 s and
 * Back every 5 s.
 */
class TiduanJumpRopeFeedbackCoordinator(
    private val detectingPromptIntervalMs: Long = 10_000L,
    private val returnToCameraPromptIntervalMs: Long = 5_000L,
) {
    private var didPlayCountdownAudio = false
    private var didPlayFinalTenSeconds = false
    private var lastCountdownToken: TiduanJumpRopeCountdownToken? = null
    private var lastDetectingFullBodyPromptAtMs: Long? = null
    private var lastPhase: TiduanJumpRopeFeedbackEvent.Phase? = null
    private var lastReturnToCameraPromptAtMs: Long? = null

    /**
     * After this, the next event is treated as a fresh session, so the first DetectingPerson event
     * plays Stand at once because lastPhase is null.
     */
    fun reset() {
        didPlayCountdownAudio = false
        didPlayFinalTenSeconds = false
        lastCountdownToken = null
        lastDetectingFullBodyPromptAtMs = null
        lastPhase = null
        lastReturnToCameraPromptAtMs = null
    }

    fun actions(event: TiduanJumpRopeFeedbackEvent): List<TiduanJumpRopeFeedbackAction> {
        val actions = mutableListOf<TiduanJumpRopeFeedbackAction>()
        when (val phase = event.phase) {
            TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson -> actions.addAll(detectingPersonActions(event.nowMs))
            is TiduanJumpRopeFeedbackEvent.Phase.Preparing -> actions.addAll(preparingActions(phase.token))
            is TiduanJumpRopeFeedbackEvent.Phase.Counting -> actions.addAll(countingActions(event, phase))
        }
        if (event.didCountJump) {
            actions += TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Ding)
        }
        // Stored only after the handlers run, because detectingPersonActions compares against the
        // previous phase to detect entry.
        lastPhase = event.phase
        return actions
    }

    private fun detectingPersonActions(nowMs: Long): List<TiduanJumpRopeFeedbackAction> {
        // Losing the person clears countdown memory, so a later Preparing phase plays Ready and
        // Countdown321 again.
        resetCountdownState()
        lastReturnToCameraPromptAtMs = null
        if (lastPhase !is TiduanJumpRopeFeedbackEvent.Phase.DetectingPerson) {
            lastDetectingFullBodyPromptAtMs = nowMs
            return listOf(TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Stand))
        }

        val promptAt = lastDetectingFullBodyPromptAtMs
        // Example: with the last prompt at 1000 and a 10000 interval, Stand plays again at nowMs
        // 11000 or later, but not at 10999.
        if (promptAt != null && nowMs - promptAt >= detectingPromptIntervalMs) {
            lastDetectingFullBodyPromptAtMs = nowMs
            return listOf(TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Stand))
        }

        return emptyList()
    }

    private fun preparingActions(token: TiduanJumpRopeCountdownToken): List<TiduanJumpRopeFeedbackAction> {
        lastDetectingFullBodyPromptAtMs = null
        lastReturnToCameraPromptAtMs = null
        // The same token arrives on many events, so a cue plays only when the token changes.
        if (token == lastCountdownToken) return emptyList()
        lastCountdownToken = token
        return when (token) {
            TiduanJumpRopeCountdownToken.Ready -> listOf(TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Ready))
            TiduanJumpRopeCountdownToken.Three,
            TiduanJumpRopeCountdownToken.Two,
            TiduanJumpRopeCountdownToken.One,
            -> {
                // Three, Two and One share a single Countdown321 clip, which plays once at
                // whichever of them is seen first.
                if (didPlayCountdownAudio) {
                    emptyList()
                } else {
                    didPlayCountdownAudio = true
                    listOf(TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Countdown321))
                }
            }
        }
    }

    private fun countingActions(
        event: TiduanJumpRopeFeedbackEvent,
        phase: TiduanJumpRopeFeedbackEvent.Phase.Counting,
    ): List<TiduanJumpRopeFeedbackAction> {
        val actions = mutableListOf<TiduanJumpRopeFeedbackAction>()
        lastDetectingFullBodyPromptAtMs = null

        if (event.didStartCounting) {
            actions += TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Go)
        }

        // Back plays on the first undetected event, then at most once per interval; the timer is
        // not cleared while the person is detected during Counting.
        if (!phase.isPersonDetected && shouldPromptReturnToCamera(event.nowMs)) {
            lastReturnToCameraPromptAtMs = event.nowMs
            actions += TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.Back)
        }

        val remainingSeconds = phase.remainingDurationSeconds
        // FinalTen plays at most once until reset, for example when 10.8 s remain; it is skipped
        // while remaining time is null.
        if (
            event.isTimedJumpRopeProject &&
            phase.isPersonDetected &&
            !didPlayFinalTenSeconds &&
            remainingSeconds != null &&
            remainingSeconds <= 11.0 &&
            remainingSeconds >= 0.0
        ) {
            didPlayFinalTenSeconds = true
            actions += TiduanJumpRopeFeedbackAction.PlayAudio(TiduanJumpRopeAudioCue.FinalTen)
        }

        return actions
    }

    private fun resetCountdownState() {
        didPlayCountdownAudio = false
        lastCountdownToken = null
    }

    private fun shouldPromptReturnToCamera(nowMs: Long): Boolean {
        val previousPromptAt = lastReturnToCameraPromptAtMs ?: return true
        return nowMs - previousPromptAt >= returnToCameraPromptIntervalMs
    }
}
