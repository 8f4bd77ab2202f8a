/*
 * Exception raised by nickname validation; as an IllegalArgumentException it carries the rejection
 * message.
 */
package com.elberia.tiduan.feature.profile

class ProfileSetupNicknameValidationError(message: String) : IllegalArgumentException(message)
