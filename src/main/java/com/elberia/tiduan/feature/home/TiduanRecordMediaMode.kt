/*
 * Distinguishes video from photo as the media kind for a record.
 */
package com.elberia.tiduan.feature.home

enum class TiduanRecordMediaMode {
    Video,
    Photo,
}
