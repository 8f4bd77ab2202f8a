/*
 * Holds two composable lambdas as object fields, built once and reused by every caller: a dialog
 * cancel button labelled by update_later, and a text showing the update-recommended title.
 */
package com.elberia.tiduan.feature.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCenteredDialogCancelButton

object ComposableSingletonsTiduanAppKt {
    internal val updateLaterButton: @Composable () -> Unit = {
        TiduanCenteredDialogCancelButton(stringResource(R.string.update_later), {})
    }

    internal val updateRecommendedTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.update_recommended_title))
    }
}
