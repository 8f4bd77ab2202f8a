/*
 * An Int callback that passes the selected image index to
 * ProfileViewModel.resolveSelectedRecordFiles.
 */
package com.elberia.tiduan.feature.profile

private class ResolveSelectedRecordFilesFunction(private val viewModel: ProfileViewModel) : (Int) -> Unit {
    override fun invoke(selectedImageIndex: Int) {
        viewModel.resolveSelectedRecordFiles(selectedImageIndex)
    }
}
