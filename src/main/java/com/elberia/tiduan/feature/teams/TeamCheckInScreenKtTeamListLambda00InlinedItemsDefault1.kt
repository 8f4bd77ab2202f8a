/*
 * Maps every argument to null, and a single shared instance serves all callers.
 */
package com.elberia.tiduan.feature.teams

object TeamCheckInScreenKtTeamListLambda00InlinedItemsDefault1 : Function1<Any?, Nothing?> {
  public override fun invoke(it: Any?): Nothing? = null
}
