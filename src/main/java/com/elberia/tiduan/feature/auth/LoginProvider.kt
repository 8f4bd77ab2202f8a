/*
 * Lists the sign-in methods offered: WeChat, Apple and phone.
 */
package com.elberia.tiduan.feature.auth

enum class LoginProvider {
    WeChat,
    Apple,
    Phone,
}
