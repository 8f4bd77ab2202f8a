/*
 * A sealed family of IOException errors. UpdateRequired and Network carry fixed messages, Network
 * also keeps its cause, and Server takes its message from the caller.
 */
package com.elberia.tiduan.core.network

sealed class TiduanApiError(message: String, cause: Throwable? = null) : java.io.IOException(message, cause) {
    class UpdateRequired : TiduanApiError("该功能异常，请更新客户端到最新版本。")
    class Network(cause: Throwable) : TiduanApiError("网络连接失败，请稍后重试。", cause)
    class Server(message: String) : TiduanApiError(message)
}
