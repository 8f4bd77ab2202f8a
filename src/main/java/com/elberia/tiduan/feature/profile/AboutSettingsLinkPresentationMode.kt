/*
 * Lists the ways a link can be presented; Sheet is the only declared case.
 */
package com.elberia.tiduan.feature.profile

enum class AboutSettingsLinkPresentationMode {
    Sheet
}
