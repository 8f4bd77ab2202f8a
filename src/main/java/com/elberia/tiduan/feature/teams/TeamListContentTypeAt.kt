/*
 * Finds the content type for an index by applying contentType to that entry of items, and an
 * out-of-range index throws.
 */
package com.elberia.tiduan.feature.teams

class TeamListContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
