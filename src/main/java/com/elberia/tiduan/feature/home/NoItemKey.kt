package com.elberia.tiduan.feature.home

/** Default items() key: no explicit key for any item. */
private class NoItemKey : (Any) -> Any? {
    /**
     * Returns null for whatever item is passed, so no item gets its own key.
     */
    override fun invoke(item: Any): Any? = null
}
