package com.elberia.tiduan.feature.profile

/**
 * Names three presentation styles for a profile settings edit, with ordinals in declaration order.
 */
enum class ProfileSettingsEditPresentation { PhotoPicker, Sheet, ActionSheet }
