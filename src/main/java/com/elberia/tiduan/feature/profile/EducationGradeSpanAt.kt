/*
 * Resolves the grid span for an index. It takes the item at that position and passes it, with the
 * span scope, to the supplied span function.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EducationGradeSpanAt(
    private val span: (LazyGridItemSpanScope, EducationGradeSelectionGradePresentation) -> GridItemSpan,
    private val items: List<EducationGradeSelectionGradePresentation>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
