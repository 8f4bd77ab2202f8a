/*
 * Declares a second activity that likewise adds nothing to WeChatEntryActivity's inherited
 * behavior.
 */
package com.elberia.tiduan.wxapi

import com.elberia.tiduan.core.wechat.WeChatEntryActivity

class WXPayEntryActivity : WeChatEntryActivity()
