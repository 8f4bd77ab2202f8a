/*
 * Distinguishes photos from video as the media kind in record editing.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileRecordEditMediaKind {
    Photos,
    Video
}
