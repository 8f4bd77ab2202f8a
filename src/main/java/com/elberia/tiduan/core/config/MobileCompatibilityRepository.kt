/*
 * Fetches the mobile config from the API and turns its Android version policy into a compatibility
 * state for the running build. Feature flags pass through unchanged in every outcome.
 */
package com.elberia.tiduan.core.config

import com.elberia.tiduan.core.network.TiduanApiService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MobileCompatibilityRepository @Inject constructor(
    private val api: TiduanApiService
) {
    suspend fun refresh(currentBuild: Int): MobileCompatibilityState {
        val config = api.mobileConfig()
        // Only the Android policy is read here; the iOS policy in the response is ignored.
        val platform = config.android
        // The required check comes first, so only one prompt is set. With minimum supported 100
        // and recommended 120, build 90 gets a required prompt targeting 100, build 110 gets a
        // recommended prompt targeting 120, and build 120 gets neither.
        return when {
            currentBuild < platform.minSupportedBuild -> MobileCompatibilityState(
                featureFlags = config.featureFlags,
                requiredUpdate = MobileUpdatePrompt(
                    kind = MobileUpdateKind.Required,
                    message = platform.updateRequiredMessage,
                    storeUrl = platform.storeUrl,
                    targetBuild = platform.minSupportedBuild
                )
            )
            currentBuild < platform.minRecommendedBuild -> MobileCompatibilityState(
                featureFlags = config.featureFlags,
                recommendedUpdate = MobileUpdatePrompt(
                    kind = MobileUpdateKind.Recommended,
                    message = platform.updateRecommendedMessage,
                    storeUrl = platform.storeUrl,
                    targetBuild = platform.minRecommendedBuild
                )
            )
            else -> MobileCompatibilityState(featureFlags = config.featureFlags)
        }
    }
}
