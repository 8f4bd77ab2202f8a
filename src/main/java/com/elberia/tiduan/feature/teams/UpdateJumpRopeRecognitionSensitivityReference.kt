/*
 * Binds updateJumpRopeRecognitionSensitivity of a TiduanHomeViewModel as a one-argument function,
 * so a sensitivity choice can be applied through a plain function value.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity
import com.elberia.tiduan.feature.home.TiduanHomeViewModel

@Suppress("unused")
internal class UpdateJumpRopeRecognitionSensitivityReference(
    receiver: TiduanHomeViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TiduanHomeViewModel::class.java,
    "updateJumpRopeRecognitionSensitivity",
    "updateJumpRopeRecognitionSensitivity(Lcom/elberia/tiduan/core/recognition/jumprope/TiduanJumpRopeRecognitionSensitivity;)V",
    0
), kotlin.jvm.functions.Function1<TiduanJumpRopeRecognitionSensitivity, Any?> {
    /**
     * The sensitivity is forwarded unchanged, and the descriptor names its full type under
     * core/recognition/jumprope, so renaming or moving that type means the descriptor must be
     * changed too.
     */
    override operator fun invoke(sensitivity: TiduanJumpRopeRecognitionSensitivity) {
        (receiver as TiduanHomeViewModel).updateJumpRopeRecognitionSensitivity(sensitivity)
    }
}
