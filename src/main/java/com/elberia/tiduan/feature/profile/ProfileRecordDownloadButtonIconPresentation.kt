package com.elberia.tiduan.feature.profile

/**
 * Icon of a record download button: a progress indicator while its download runs, otherwise the
 * named system symbol (for example "checkmark" once the file is saved).
 */
sealed interface ProfileRecordDownloadButtonIconPresentation {
    data object Progress : ProfileRecordDownloadButtonIconPresentation

    data class System(val systemName: String) : ProfileRecordDownloadButtonIconPresentation
}
