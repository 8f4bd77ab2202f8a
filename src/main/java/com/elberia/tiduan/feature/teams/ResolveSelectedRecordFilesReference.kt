/*
 * Binds resolveSelectedRecordFiles of a ProfileViewModel as a one-argument function that takes the
 * selected image index.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.feature.profile.ProfileViewModel

@Suppress("unused")
internal class ResolveSelectedRecordFilesReference(
    receiver: ProfileViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    ProfileViewModel::class.java,
    "resolveSelectedRecordFiles",
    "resolveSelectedRecordFiles(I)V",
    0
), kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * The Int is forwarded without a bounds check, which matches the single int parameter in the
     * "(I)V" descriptor.
     */
    override operator fun invoke(selectedImageIndex: Int) {
        (receiver as ProfileViewModel).resolveSelectedRecordFiles(selectedImageIndex)
    }
}
