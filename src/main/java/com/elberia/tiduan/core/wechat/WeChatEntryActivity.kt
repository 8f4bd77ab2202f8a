/*
 * Receives WeChat SDK callbacks, forwards each outcome to the app-wide auth and pay coordinators,
 * and then closes itself. Every incoming intent, whether it created the activity or arrived later,
 * builds an SDK API object using the app id read from the coordinators. That object is handed the
 * intent and calls back onReq or onResp. Auth responses go to the auth coordinator and pay
 * responses to the pay coordinator. When the SDK rejects the intent or delivers a null response,
 * both coordinators get an error because the pending flow cannot be told apart.
 */
package com.elberia.tiduan.core.wechat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

open class WeChatEntryActivity : ComponentActivity(), IWXAPIEventHandler {
    /**
     * Looked up lazily through the Hilt entry point because this activity is not itself injected,
     * and both lookups read from the singleton component.
     */
    private val coordinator by lazy {
        EntryPointAccessors.fromApplication(
            applicationContext,
            WeChatEntryPoint::class.java
        ).weChatAuthCoordinator()
    }
    private val payCoordinator by lazy {
        EntryPointAccessors.fromApplication(
            applicationContext,
            WeChatEntryPoint::class.java
        ).weChatPayCoordinator()
    }

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the newest callback rather
        // than the one that created the activity.
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        when (resp) {
            is SendAuth.Resp -> coordinator.completeFromResponse(resp)
            is PayResp -> payCoordinator.completeFromResponse(resp)
            null -> {
                coordinator.completeError(-1, "Received an empty WeChat authorization response.")
                payCoordinator.completeError(-1, "Received an empty WeChat payment response.")
            }
            else -> {
                // Any other response type is reported only to the auth coordinator, and a blank
                // error string is passed as null.
                coordinator.completeError(
                    errorCode = resp.errCode,
                    errorMessage = resp.errStr?.takeIf { it.isNotBlank() }
                )
            }
        }
        finish()
    }

    private fun handleWeChatIntent(intent: Intent) {
        // Rebuilt for each intent so that it uses whichever coordinator currently holds a
        // non-blank app id, preferring the auth coordinator.
        api = WXAPIFactory.createWXAPI(this, resolveAppId(), true)
        if (!api.handleIntent(intent, this)) {
            coordinator.completeError(
                errorCode = -3,
                errorMessage = "WeChat callback intent could not be handled."
            )
            payCoordinator.completeError(
                errorCode = -3,
                errorMessage = "WeChat callback intent could not be handled."
            )
            finish()
        }
    }

    private fun resolveAppId(): String {
        return coordinator.currentAppId()?.takeIf { it.isNotBlank() }
            ?: payCoordinator.currentAppId()?.takeIf { it.isNotBlank() }
            ?: ""
    }

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WeChatEntryPoint {
        fun weChatAuthCoordinator(): WeChatAuthCoordinator
        fun weChatPayCoordinator(): WeChatPayCoordinator
    }
}
