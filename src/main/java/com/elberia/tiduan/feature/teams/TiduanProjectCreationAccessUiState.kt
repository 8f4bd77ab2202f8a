/*
 * Holds an error message and whether a personal VIP check is running.
 */
package com.elberia.tiduan.feature.teams

data class TiduanProjectCreationAccessUiState(
    val errorMessage: String? = null,
    val isCheckingPersonalVip: Boolean = false,
)
