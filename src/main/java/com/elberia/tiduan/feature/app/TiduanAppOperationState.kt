package com.elberia.tiduan.feature.app

/**
 * Private, so usable only within this file; its fields match TiduanAppUiState's.
 */
private data class TiduanAppOperationState(
    val accountDeletionErrorMessage: String? = null,
    val isRestoringAccountDeletion: Boolean = false,
)
