package com.elberia.tiduan.feature.teams

// Default content type for list items: every item has none.
object TeamPlanListNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
