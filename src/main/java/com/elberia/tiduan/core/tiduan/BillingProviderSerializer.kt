/*
 * Maps the wire strings "apple", "wechat" and "alipay" to BillingProvider constants, and passes
 * unknown as unknownValue rather than as a map key.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object BillingProviderSerializer : TiduanUnknownEnumSerializer<BillingProvider>(
    serialName = "BillingProvider",
    knownValues = mapOf(
        "apple" to BillingProvider.apple,
        "wechat" to BillingProvider.wechat,
        "alipay" to BillingProvider.alipay
    ),
    unknownValue = BillingProvider.unknown
)
