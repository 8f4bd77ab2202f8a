/*
 * Binds selectTab of a TeamPlanListViewModel as a one-argument function that takes a
 * TeamPlanListTab value.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class SelectTabReference(
    receiver: TeamPlanListViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    TeamPlanListViewModel::class.java,
    "selectTab",
    "selectTab(Lcom/elberia/tiduan/feature/teams/TeamPlanListTab;)V",
    0
), kotlin.jvm.functions.Function1<TeamPlanListTab, Any?> {
    /**
     * TeamPlanListTab belongs to this package, which is why the descriptor names it under
     * feature/teams.
     */
    override operator fun invoke(tab: TeamPlanListTab) {
        (receiver as TeamPlanListViewModel).selectTab(tab)
    }
}
