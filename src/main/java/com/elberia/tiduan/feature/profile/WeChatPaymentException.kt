/*
 * An unchecked exception that carries a WeChatPaymentResult to whoever catches it.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.wechat.WeChatPaymentResult

internal class WeChatPaymentException(
    val result: WeChatPaymentResult
) : RuntimeException()
