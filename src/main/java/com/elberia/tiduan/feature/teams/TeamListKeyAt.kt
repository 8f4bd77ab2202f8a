/*
 * Gives the key for the entry at an index by applying key to items.
 */
package com.elberia.tiduan.feature.teams

class TeamListKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items.get(index))
}
