/*
 * Turns a grid index into the key of the item at that position by applying key to items[index].
 */
package com.elberia.tiduan.feature.profile

class EducationGradeKeyAt(
    private val key: ((EducationGradeSelectionGradePresentation) -> Any),
    private val items: List<EducationGradeSelectionGradePresentation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
