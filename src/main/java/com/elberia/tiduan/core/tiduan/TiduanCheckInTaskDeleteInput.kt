/*
 * Serializable request body that carries the id of the check-in task to delete.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable
data class TiduanCheckInTaskDeleteInput(val taskId: String)
