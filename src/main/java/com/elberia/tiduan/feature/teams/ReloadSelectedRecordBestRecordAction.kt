/*
 * Wraps the profile view model's loadSelectedRecordBestRecord in a no-argument function object, so
 * it can be passed wherever a plain callback is expected.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

private class ReloadSelectedRecordBestRecordAction(private val profileViewModel: ProfileViewModel) : Function0<Unit> {
  public override fun invoke() {
    profileViewModel.loadSelectedRecordBestRecord()
  }
}
