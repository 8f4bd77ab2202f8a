/*
 * Checks how WeChatAuthCoordinator turns WeChat SDK auth responses into WeChatAuthorizationResult
 * values. beginAuthorization returns a pending result; a later completeFromResponse or
 * completeError call settles it. Starting a new authorization settles the older one with a
 * configuration error, so only the newest one receives the answer.
 */
package com.elberia.tiduan.core.wechat

import android.app.Application
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeChatAuthCoordinatorTest {
    private val coordinator = WeChatAuthCoordinator()

    private fun answer(errCode: Int, code: String? = null, errStr: String? = null): WeChatAuthorizationResult {
        // Each call starts a new authorization and completes it with a SendAuth.Resp whose state
        // is st. The result is read right after completion.
        val pending = coordinator.beginAuthorization("wx-app")
        coordinator.completeFromResponse(
            SendAuth.Resp().apply {
                this.errCode = errCode
                this.code = code
                this.state = "st"
                this.errStr = errStr
            },
        )
        return pending.getCompleted()
    }

    @Test
    fun weChatAnswersMapToResults() {
        // Success carries the code and the state from the response.
        assertEquals(WeChatAuthorizationResult.Success("c1", "st"), answer(BaseResp.ErrCode.ERR_OK, code = "c1"))
        // An OK answer with a blank code becomes a callback error with code 0 and a fixed message.
        assertEquals(
            WeChatAuthorizationResult.CallbackError(0, "WeChat returned an empty authorization code."),
            answer(BaseResp.ErrCode.ERR_OK, code = " "),
        )
        assertEquals(WeChatAuthorizationResult.Cancelled, answer(BaseResp.ErrCode.ERR_USER_CANCEL))
        // A blank error string is reported as null.
        assertEquals(
            WeChatAuthorizationResult.CallbackError(BaseResp.ErrCode.ERR_AUTH_DENIED, null),
            answer(BaseResp.ErrCode.ERR_AUTH_DENIED, errStr = " "),
        )
    }

    @Test
    fun aNewerRequestEndsTheOlderOneAndTakesTheAnswer() {
        val older = coordinator.beginAuthorization("wx-app")
        // The second begin settles the first one.
        val newer = coordinator.beginAuthorization("wx-app")
        // The error goes to the newer request only.
        coordinator.completeError(-3, "x")

        assertEquals(
            WeChatAuthorizationResult.ConfigurationError("WeChat authorization was replaced by a newer request."),
            older.getCompleted(),
        )
        assertEquals(WeChatAuthorizationResult.CallbackError(-3, "x"), newer.getCompleted())
    }
}
