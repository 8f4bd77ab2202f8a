/*
 * Three states of privacy consent; Loading means the status is not yet known.
 */
package com.elberia.tiduan.feature.app

enum class PrivacyConsentStatus {
    Loading,
    Accepted,
    NotAccepted,
}
