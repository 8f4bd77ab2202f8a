/*
 * Two login screen modes: the landing view and phone sign-in.
 */
package com.elberia.tiduan.feature.auth

enum class LoginScreenMode {
    Landing,
    PhoneSignIn,
}
