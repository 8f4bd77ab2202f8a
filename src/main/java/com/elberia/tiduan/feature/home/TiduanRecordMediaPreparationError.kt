/*
 * Four throwable singleton errors, too large or invalid, each for video or image; catch them as
 * IllegalArgumentException or match the sealed subtypes.
 */
package com.elberia.tiduan.feature.home

sealed class TiduanRecordMediaPreparationError : IllegalArgumentException() {
    data object VideoTooLarge : TiduanRecordMediaPreparationError()

    data object ImageTooLarge : TiduanRecordMediaPreparationError()

    data object InvalidVideo : TiduanRecordMediaPreparationError()

    data object InvalidImage : TiduanRecordMediaPreparationError()
}
