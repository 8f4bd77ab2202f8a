/*
 * Declares an activity that adds nothing and inherits all behavior from WeChatEntryActivity.
 */
package com.elberia.tiduan.wxapi

import com.elberia.tiduan.core.wechat.WeChatEntryActivity

class WXEntryActivity : WeChatEntryActivity()
