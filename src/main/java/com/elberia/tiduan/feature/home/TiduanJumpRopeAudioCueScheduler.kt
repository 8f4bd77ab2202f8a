/*
 * Plays the audio cues named in jump rope feedback actions. Ding goes through a SoundPool that
 * loads it once. Every other cue has its own MediaPlayer, made on first use and kept in a map.
 * perform() counts cues that the drop policy rejects and plays the rest. A Back cue also blocks
 * other narration until its length has passed. reset() rewinds the players and clears the
 * counters, and release() frees the players and the SoundPool.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import com.elberia.tiduan.R
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeAudioCue
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeAudioCueDropPolicy
import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeFeedbackAction

class TiduanJumpRopeAudioCueScheduler(context: Context) {
    private val appContext = context.applicationContext
    private val audioAttributes = AudioAttributes
        .Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    /**
     * Up to four SoundPool streams can sound at once, so quick dings can overlap.
     */
    private val soundPool = SoundPool
        .Builder()
        .setMaxStreams(4)
        .setAudioAttributes(audioAttributes)
        .build()
    private val dingSoundId = soundPool.load(appContext, R.raw.jump_rope_audio_ding, 1)
    private val narrationPlayers = mutableMapOf<TiduanJumpRopeAudioCue, MediaPlayer>()
    /**
     * elapsedRealtime deadline before which narration other than Back is skipped; 0 means no block
     * is active.
     */
    private var protectedAudioUntilMs = 0L
    private var droppedAudioCueCount: Int = 0

    /**
     * Read-only view of the drop count, which reset() puts back to zero.
     */
    val droppedAudioCueCountSnapshot: Int
        get() = droppedAudioCueCount

    /**
     * Creates a player for every cue except Ding, which uses the SoundPool, so no player is built
     * while a cue is being played.
     */
    fun prepare() {
        (TiduanJumpRopeAudioCue.entries - TiduanJumpRopeAudioCue.Ding).forEach { cue ->
            player(cue)
        }
    }

    fun perform(actions: List<TiduanJumpRopeFeedbackAction>) {
        if (actions.isEmpty()) {
            return
        }
        // Taken once per batch, so each cue's age is measured from when the actions arrived.
        val completedAtMs = SystemClock.elapsedRealtime()
        actions.forEach { action ->
            when (action) {
                is TiduanJumpRopeFeedbackAction.PlayAudio -> {
                    // Read again for each action, so later cues in the same batch are judged with
                    // the time already spent on earlier ones.
                    val nowMs = SystemClock.elapsedRealtime()
                    if (TiduanJumpRopeAudioCueDropPolicy.shouldDrop(action.cue, completedAtMs, nowMs)) {
                        droppedAudioCueCount += 1
                    } else {
                        play(action.cue, nowMs)
                    }
                }
            }
        }
    }

    fun reset() {
        droppedAudioCueCount = 0
        protectedAudioUntilMs = 0L
        narrationPlayers.values.forEach { player ->
            runCatching {
                if (player.isPlaying) {
                    player.stop()
                }
                // A stopped MediaPlayer must be prepared again before it can start. Any failure in
                // this block is swallowed, and the loop goes on to the next player.
                player.prepare()
                player.seekTo(0)
            }
        }
    }

    fun release() {
        narrationPlayers.values.forEach { player ->
            runCatching { player.release() }
        }
        narrationPlayers.clear()
        soundPool.release()
    }

    private fun play(cue: TiduanJumpRopeAudioCue, nowMs: Long) {
        if (cue == TiduanJumpRopeAudioCue.Ding) {
            soundPool.play(dingSoundId, 1f, 1f, 1, 0, 1f)
            return
        }
        // While the Back cue is playing, other narration cues are skipped.
        if (protectedAudioUntilMs > nowMs && cue != TiduanJumpRopeAudioCue.Back) {
            return
        }
        // Only one narration plays at a time. The chosen cue's player is left as it is, because it
        // is rewound just below.
        stopNarrationPlayers(except = cue)
        val player = player(cue)
        // Player state errors are swallowed, so in that case the cue stays silent.
        runCatching {
            player.seekTo(0)
            player.start()
        }
        // If Back plays at 10_000 ms with a length of 1_200 ms, other narration is skipped until
        // 11_200. If the length is unknown, MediaPlayer reports -1, which becomes 0 here. Any
        // other narration cue clears the block.
        protectedAudioUntilMs = if (cue == TiduanJumpRopeAudioCue.Back) {
            nowMs + player.duration.coerceAtLeast(0)
        } else {
            0L
        }
    }

    private fun stopNarrationPlayers(except: TiduanJumpRopeAudioCue) {
        narrationPlayers.forEach { (cue, player) ->
            if (cue != except) {
                runCatching {
                    if (player.isPlaying) {
                        player.pause()
                    }
                    player.seekTo(0)
                }
            }
        }
    }

    private fun player(cue: TiduanJumpRopeAudioCue): MediaPlayer =
        narrationPlayers.getOrPut(cue) {
            // Each cue gets a player with a new audio session id and the shared attributes.
            MediaPlayer.create(
                appContext,
                cue.rawResourceId(),
                audioAttributes,
                appContext.getSystemService(AudioManager::class.java)!!.generateAudioSessionId(),
            )
        }

    private fun TiduanJumpRopeAudioCue.rawResourceId(): Int =
        when (this) {
            TiduanJumpRopeAudioCue.Ding -> R.raw.jump_rope_audio_ding
            TiduanJumpRopeAudioCue.Ready -> R.raw.jump_rope_audio_ready
            TiduanJumpRopeAudioCue.Stand -> R.raw.jump_rope_audio_stand
            TiduanJumpRopeAudioCue.Countdown321 -> R.raw.jump_rope_audio_countdown_321
            TiduanJumpRopeAudioCue.Go -> R.raw.jump_rope_audio_go
            TiduanJumpRopeAudioCue.Back -> R.raw.jump_rope_audio_back
            TiduanJumpRopeAudioCue.FinalTen -> R.raw.jump_rope_audio_final_ten
        }
}
