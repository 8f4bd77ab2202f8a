/*
 * Binds loadTeamMembership of a TiduanMembershipViewModel as a two-argument function of a team id
 * and a force flag.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class LoadTeamMembershipReference(
    receiver: TiduanMembershipViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    TiduanMembershipViewModel::class.java,
    "loadTeamMembership",
    "loadTeamMembership(Ljava/lang/String;Z)V",
    0
), kotlin.jvm.functions.Function2<String, Boolean, Any?> {
    /**
     * Both arguments pass through in order, and teamId is typed non-null, so callers cannot supply
     * a missing id.
     */
    override operator fun invoke(teamId: String, force: Boolean) {
        (receiver as TiduanMembershipViewModel).loadTeamMembership(teamId, force)
    }
}
