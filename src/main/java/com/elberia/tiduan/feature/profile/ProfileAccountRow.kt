/*
 * Models a profile account row as either a linked account or a missing provider.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthLinkedAccountView

/**
 * Sealed, so a when over rows must handle both cases.
 */
sealed interface ProfileAccountRow {
    data class Linked(val account: AuthLinkedAccountView) : ProfileAccountRow
    data class Missing(val provider: MissingLinkedAccountProvider) : ProfileAccountRow
}
