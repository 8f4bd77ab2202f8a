/*
 * A content-type function that ignores its item and always returns null.
 */
package com.elberia.tiduan.feature.profile

object EducationGradeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
