/*
 * Wraps a WeChatPaymentResult in a RuntimeException so callers can inspect the result.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.wechat.WeChatPaymentResult

internal class TeamWeChatPaymentException(
    val result: WeChatPaymentResult,
) : RuntimeException()
