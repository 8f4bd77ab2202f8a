/*
 * Sealed to two cases: Bind, whose notice is off by default, or Unbind carrying the bound phone's
 * display text.
 */
package com.elberia.tiduan.feature.profile

internal sealed class PhonePresentation {
    data class Bind(val showNotice: Boolean = false) : PhonePresentation()
    data class Unbind(val boundPhoneDisplay: String) : PhonePresentation()
}
