/*
 * Turns clearPaymentResult on one TiduanMembershipViewModel into a no-argument function value.
 */
package com.elberia.tiduan.feature.teams

@Suppress("unused")
internal class ClearPaymentResultReference(
    receiver: TiduanMembershipViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    TiduanMembershipViewModel::class.java,
    "clearPaymentResult",
    "clearPaymentResult()V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The arity 0 passed to the base class matches this parameterless invoke and the Function0
     * interface.
     */
    override operator fun invoke() {
        (receiver as TiduanMembershipViewModel).clearPaymentResult()
    }
}
