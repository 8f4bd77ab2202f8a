/*
 * Enumerates two account providers, Phone and WeChat, as plain constants.
 */
package com.elberia.tiduan.feature.profile

enum class MissingLinkedAccountProvider {
    Phone,
    WeChat
}
