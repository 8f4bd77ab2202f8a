package com.elberia.tiduan.feature.profile

/**
 * Ignores its argument and always returns null.
 */
object EducationGradeSelectionItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
