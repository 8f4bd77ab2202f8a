/*
 * Names the two actions that a profile header entry can trigger.
 */
package com.elberia.tiduan.feature.profile

internal enum class ProfileHomeHeaderAction { Membership, Settings }
