/*
 * Adapts an item-to-content-type function to index lookup; the index must lie within items, or the
 * list access throws.
 */
package com.elberia.tiduan.feature.profile

class EducationGradeContentTypeAt(
    private val contentType: ((EducationGradeSelectionGradePresentation) -> Any?),
    private val items: List<EducationGradeSelectionGradePresentation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
