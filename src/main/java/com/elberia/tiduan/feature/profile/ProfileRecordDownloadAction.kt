/*
 * Three download targets, each carried as the action of a download bar button.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileRecordDownloadAction {
    AllImages,
    CurrentImage,
    Video
}
