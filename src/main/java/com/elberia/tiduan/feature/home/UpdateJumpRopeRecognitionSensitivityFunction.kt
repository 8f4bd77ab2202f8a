/*
 * Forwards a chosen jump rope recognition sensitivity to the view model's update, so the UI can
 * hold it as a single-argument callback.
 */
package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.recognition.jumprope.TiduanJumpRopeRecognitionSensitivity

internal class UpdateJumpRopeRecognitionSensitivityFunction(
    private val viewModel: TiduanHomeViewModel
) : (TiduanJumpRopeRecognitionSensitivity) -> Unit {
    override fun invoke(sensitivity: TiduanJumpRopeRecognitionSensitivity) {
        viewModel.updateJumpRopeRecognitionSensitivity(sensitivity)
    }
}
