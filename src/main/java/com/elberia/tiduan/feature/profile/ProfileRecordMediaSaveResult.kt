/*
 * Lists the outcomes of saving record media to the gallery, each with its own user-facing error
 * text.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileRecordMediaSaveResult(val errorMessage: String) {
    Saved(""),
    PermissionDenied("需要允许添加到相册后才能下载。"),
    Failed("媒体暂不可保存到相册"),
}
