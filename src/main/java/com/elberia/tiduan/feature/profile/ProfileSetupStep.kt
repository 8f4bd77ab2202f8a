/*
 * Names the two profile setup stages, nickname and details, in declaration order.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileSetupStep {
    Nickname,
    Details
}
