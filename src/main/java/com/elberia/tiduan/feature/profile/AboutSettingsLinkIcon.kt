/*
 * Names the four icons that an about-settings link can show.
 */
package com.elberia.tiduan.feature.profile

enum class AboutSettingsLinkIcon {
    Document,
    Privacy,
    Contact,
    ThirdPartyInfoSharing
}
