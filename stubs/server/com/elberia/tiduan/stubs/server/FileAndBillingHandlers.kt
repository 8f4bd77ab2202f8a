/*
 * STAND-IN for the app's API server: file uploads (the upload URL is on the stand-in itself and
 * stores the bytes; resolved URLs are served by it) and subscriptions. Billing is NOT rebuilt: no
 * payment ever completes here, so orders stay unpaid and sync grants nothing.
 */
package com.elberia.tiduan.stubs.server

import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.file.CompleteFileUploadInput
import com.elberia.tiduan.core.file.CreateFileUploadIntentInput
import com.elberia.tiduan.core.file.CreateFileUploadIntentResponse
import com.elberia.tiduan.core.file.FileMutationResponse
import com.elberia.tiduan.core.file.FileView
import com.elberia.tiduan.core.file.PresignedUploadView
import com.elberia.tiduan.core.tiduan.BillingBusinessType
import com.elberia.tiduan.core.tiduan.BillingOrderBuyerView
import com.elberia.tiduan.core.tiduan.BillingOrderStatus
import com.elberia.tiduan.core.tiduan.BillingOrderView
import com.elberia.tiduan.core.tiduan.BillingProductArea
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanEntitlementStatus
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPeriod
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlatform
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPricingAuthority
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPurchaseIntentInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPurchaseIntentView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPurchaseMode
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionSkuView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionTier
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncView
import java.security.MessageDigest
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

// ---- files ----

private fun StandInState.fileView(file: StandInState.StoredFile) =
    FileView(fileType = file.fileType, id = file.id, metadata = file.metadata, mimeType = file.mimeType, purpose = file.purpose, status = file.status)

private fun StandInState.ownedFile(fileId: String, userId: String): StandInState.StoredFile =
    files[fileId]?.takeIf { it.ownerUserId == userId && it.status != "deleted" } ?: notFound("File was not found")

// ---- subscriptions ----

/** Price list in fen: personal VIP by month, quarter, year and for life; team VIP by month and year. */
private val Prices = mapOf(
    "user" to linkedMapOf("month" to 1800, "quarter" to 4800, "year" to 16800, "lifetime" to 39800),
    "team" to linkedMapOf("month" to 6800, "year" to 59800),
)
private val Months = mapOf("month" to 1L, "quarter" to 3L, "year" to 12L)

private fun planView(scope: String, period: String, platform: TiduanSubscriptionPlatform): TiduanSubscriptionPlanView {
    val amount = Prices.getValue(scope).getValue(period)
    val mode = when {
        period == "lifetime" -> TiduanSubscriptionPurchaseMode.nonConsumable
        platform == TiduanSubscriptionPlatform.ios -> TiduanSubscriptionPurchaseMode.autoRenewable
        else -> TiduanSubscriptionPurchaseMode.fixedDuration
    }
    val providers = if (platform == TiduanSubscriptionPlatform.ios) listOf(BillingProvider.apple) else listOf(BillingProvider.wechat, BillingProvider.alipay)
    return TiduanSubscriptionPlanView(
        displayName = (if (scope == "team") "小队/班级 VIP" else "个人 VIP") + " · " + mapOf("month" to "月度", "quarter" to "季度", "year" to "年度", "lifetime" to "永久").getValue(period),
        durationMonths = Months[period]?.toInt(),
        id = "plan-$scope-$period",
        period = TiduanSubscriptionPeriod.valueOf(period),
        scope = TiduanSubscriptionScope.valueOf(scope),
        skus = providers.map { provider ->
            TiduanSubscriptionSkuView(amountMinor = amount, currency = "CNY", id = "sku-$scope-$period-${provider.name}", platform = platform,
                pricingAuthority = if (provider == BillingProvider.apple) TiduanSubscriptionPricingAuthority.provider else TiduanSubscriptionPricingAuthority.server,
                provider = provider, providerProductId = "tiduan.$scope.vip.$period", purchaseMode = mode)
        },
        tier = TiduanSubscriptionTier.vip,
    )
}

private fun StandInState.orderView(order: StandInState.Order): BillingOrderView {
    val buyer = users.getValue(order.buyerUserId)
    return BillingOrderView(
        amountMinor = order.amountMinor, businessType = BillingBusinessType.subscription,
        buyer = BillingOrderBuyerView(email = buyer.email, id = buyer.id, name = buyer.name), buyerUserId = buyer.id,
        closedAt = null, createdAt = order.createdAt.toString(), currency = "CNY", expiresAt = order.createdAt.plusSeconds(1800).toString(),
        id = order.id, orderNo = order.orderNo, paidAt = order.paidAt?.toString(), productArea = BillingProductArea.tiduan,
        provider = BillingProvider.valueOf(order.provider), providerAppId = if (order.provider == "wechat") WeChatAppId else "alipay-stand-in",
        refundedAt = null, status = BillingOrderStatus.valueOf(order.status), updatedAt = order.updatedAt.toString(),
    )
}

fun StandInState.entitlementView(targetType: String, targetId: String): TiduanEntitlementView? {
    val entitlement = entitlements["$targetType:$targetId"] ?: return null
    val source = orders.values.filter { it.granted && it.targetType == targetType && it.targetId == targetId }.map { it.orderNo }
    return TiduanEntitlementView(
        computedAt = entitlement.computedAt.toString(),
        id = entitlement.id,
        sourceSummary = JsonObject(mapOf("orders" to kotlinx.serialization.json.JsonArray(source.map(::JsonPrimitive)))),
        status = if (activeEntitlement(targetType, targetId) != null) TiduanEntitlementStatus.active else TiduanEntitlementStatus.expired,
        targetId = targetId,
        targetName = if (targetType == "team") teams[targetId]?.name else users[targetId]?.name,
        targetType = TiduanSubscriptionScope.valueOf(targetType),
        tier = TiduanSubscriptionTier.vip,
        validFrom = entitlement.validFrom.toString(),
        validUntil = entitlement.validUntil?.toString(),
    )
}

/** Grants a paid order's entitlement once. Orders are only ever paid by a test's hook. */
private fun StandInState.grant(order: StandInState.Order) {
    if (order.status != "paid" || order.granted) return
    val key = "${order.targetType}:${order.targetId}"
    val period = order.planId.substringAfterLast('-')
    val current = activeEntitlement(order.targetType, order.targetId)
    val from = current?.validUntil ?: now()
    val until = Months[period]?.let { from.atOffset(ZoneOffset.UTC).plusMonths(it).toInstant() }
    entitlements[key] = StandInState.Entitlement(current?.id ?: newId("entitlement"), order.targetType, order.targetId, current?.validFrom ?: now(),
        if (current != null && current.validUntil == null) null else until, now())
    order.granted = true
}

private fun StandInState.callerOrder(purchaseId: String, userId: String): StandInState.Order =
    orders.values.firstOrNull { it.purchaseId == purchaseId && it.buyerUserId == userId } ?: notFound("Purchase was not found")

private fun StandInState.prepay(call: Call, provider: String): TiduanSubscriptionPrepayView {
    val user = call.user()
    val order = callerOrder(call.body<TiduanSubscriptionPrepayInput>().purchaseId, user.id)
    ensure(order.provider == provider, "Purchase was created for another payment provider")
    if (order.status != "created" && order.status != "pending_payment") conflict("Order can no longer be paid")
    if (order.createdAt.plusSeconds(1800).isBefore(now())) { order.status = "closed"; conflict("Order has expired") }
    order.status = "pending_payment"
    order.updatedAt = now()
    val nonce = newId("nonce").substringAfter('-')
    val timeStamp = now().epochSecond.toString()
    val params = if (provider == "wechat") linkedMapOf(
        "appId" to WeChatAppId, "partnerId" to "stand-in-partner", "prepayId" to "prepay-${order.orderNo}",
        "packageValue" to "Sign=WXPay", "nonceStr" to nonce, "timeStamp" to timeStamp,
    ) else linkedMapOf("orderString" to "app_id=alipay-stand-in&out_trade_no=${order.orderNo}&total_amount=${order.amountMinor / 100.0}")
    // The sign here is an unkeyed SHA-256 hex digest of the joined "key=value" entries, so anyone
    // can compute it. WeChat Pay and Alipay instead sign payment parameters with the merchant's or
    // app's private key or API key, so their client SDKs would reject these parameters.
    val sign = MessageDigest.getInstance("SHA-256").digest(params.entries.joinToString("&").toByteArray()).joinToString("") { "%02x".format(it) }
    return TiduanSubscriptionPrepayView(order = orderView(order), payParams = params + ("sign" to sign), provider = BillingProvider.valueOf(provider), purchaseId = order.purchaseId)
}

fun fileAndBillingRoutes(server: StandInServer) = with(server) {
    route("POST", "/api/files/upload-intent") { call ->
        val user = call.user()
        val input = call.body<CreateFileUploadIntentInput>()
        val state = call.state
        ensure(input.fileType in setOf("image", "video"), "Unsupported file type")
        ensure(input.mimeType.startsWith("${input.fileType}/"), "MIME type does not match the file type")
        ensure(input.fileSize in 1..(512 * 1024 * 1024), "File size must be between 1 byte and 512 MB")
        ensure(input.fileName.isNotBlank() && input.purpose.isNotBlank(), "File name and purpose are required")
        val file = StandInState.StoredFile(state.newId("file"), user.id, input.fileType, input.mimeType, input.purpose, input.fileName, input.fileSize)
        state.files[file.id] = file
        call.ok(CreateFileUploadIntentResponse(
            file = state.fileView(file),
            upload = PresignedUploadView(bucket = "stand-in", expiresAt = state.now().plusSeconds(3600).toString(), fields = null,
                headers = mapOf("Content-Type" to input.mimeType), method = "PUT", provider = "stand-in", url = call.url("stand-in/uploads/${file.id}")),
        ))
    }
    route("PUT", "/stand-in/uploads/{fileId}") { call ->
        val file = call.state.files[call.param("fileId")]?.takeIf { it.status == "pending" } ?: notFound("Upload was not found")
        ensure(call.bytes.size <= file.fileSize, "Upload is larger than declared")
        file.bytes = call.bytes
        Reply(200, ByteArray(0))
    }
    route("GET", "/stand-in/files/{fileId}") { call ->
        val file = call.state.files[call.param("fileId")]?.takeIf { it.status == "ready" } ?: notFound("File was not found")
        Reply(200, file.bytes, file.mimeType)
    }
    route("POST", "/api/files/{fileId}/complete") { call ->
        val user = call.user()
        val file = call.state.ownedFile(call.param("fileId"), user.id)
        val input = call.body<CompleteFileUploadInput>()
        if (file.status != "pending") conflict("File upload is already complete")
        val bytes = file.bytes ?: conflict("File bytes were not uploaded")
        ensure(bytes.size == file.fileSize, "Uploaded size does not match the declared size")
        input.metadata?.let { file.metadata = it }
        file.status = "ready"
        call.ok(FileMutationResponse(file = call.state.fileView(file)))
    }
    route("POST", "/api/files/resolve") { call ->
        call.user()
        val ids = call.body<BatchResolveFilesInput>().fileIds
        ensure(ids.size <= 100, "At most 100 files can be resolved at once")
        val state = call.state
        call.ok(BatchResolveFilesResponse(files = ids.map { id ->
            val file = state.files[id]?.takeIf { it.status != "deleted" }
            when {
                file == null -> BatchResolvedFileView(fileId = id, status = "not_found")
                file.status != "ready" -> BatchResolvedFileView(file = state.fileView(file), fileId = id, status = file.status)
                else -> BatchResolvedFileView(expiresAt = state.now().plusSeconds(3600).toString(), file = state.fileView(file), fileId = id, status = "resolved", url = state.fileUrl(id))
            }
        }))
    }
    route("POST", "/api/files/{fileId}/delete") { call ->
        val user = call.user()
        val file = call.state.ownedFile(call.param("fileId"), user.id)
        file.status = "deleted"
        file.bytes = null
        call.ok(FileMutationResponse(file = call.state.fileView(file)))
    }

    route("GET", "/api/tiduan/subscriptions/plans") { call ->
        val platform = when (call.query["platform"]) { "ios" -> TiduanSubscriptionPlatform.ios; "android", null -> TiduanSubscriptionPlatform.android; else -> invalid("Unknown platform") }
        call.ok(Prices.flatMap { (scope, periods) -> periods.keys.map { planView(scope, it, platform) } })
    }
    route("GET", "/api/tiduan/subscriptions/me") { call ->
        val user = call.user()
        call.state.entitlementView("user", user.id)?.let { call.ok(it) } ?: jsonNullReply()
    }
    route("GET", "/api/tiduan/subscriptions/teams/{teamId}") { call ->
        val user = call.user()
        val (team, _) = call.state.membership(call.param("teamId"), user.id)
        call.state.entitlementView("team", team.id)?.let { call.ok(it) } ?: jsonNullReply()
    }
    route("POST", "/api/tiduan/subscriptions/purchase-intents") { call ->
        val user = call.user()
        val input = call.body<TiduanSubscriptionPurchaseIntentInput>()
        val state = call.state
        ensure(input.tier == TiduanSubscriptionTier.vip && input.platform == TiduanSubscriptionPlatform.android, "Only Android VIP purchases are sold here")
        ensure(input.provider == BillingProvider.wechat || input.provider == BillingProvider.alipay, "Unsupported payment provider")
        val scope = input.scope.takeIf { it != TiduanSubscriptionScope.unknown }?.name ?: invalid("Unknown subscription scope")
        val period = input.period.name.takeIf { Prices.getValue(scope).containsKey(it) } ?: notFound("Subscription plan was not found")
        val targetId = if (scope == "team") state.membership(input.targetTeamId ?: invalid("Team id is required for team VIP purchases"), user.id).first.id else user.id
        val current = state.activeEntitlement(scope, targetId)
        if (current != null && current.validUntil == null) conflict("A lifetime membership is already active")
        val plan = planView(scope, period, TiduanSubscriptionPlatform.android)
        val sku = plan.skus.first { it.provider == input.provider }
        val order = StandInState.Order(state.newId("order"), "TD" + state.now().toEpochMilli() + state.randomCode(), state.newId("purchase"), user.id, plan.id,
            input.provider.name, scope, targetId, sku.amountMinor, state.now())
        state.orders[order.id] = order
        call.ok(TiduanSubscriptionPurchaseIntentView(apple = null, amountMinor = sku.amountMinor, currency = sku.currency, order = state.orderView(order), plan = plan,
            pricingAuthority = sku.pricingAuthority, provider = input.provider, providerProductId = sku.providerProductId, purchaseId = order.purchaseId,
            purchaseMode = sku.purchaseMode, targetId = targetId, targetType = TiduanSubscriptionScope.valueOf(scope)))
    }
    route("POST", "/api/tiduan/subscriptions/wechat/prepay") { call -> call.ok(call.state.prepay(call, "wechat")) }
    route("POST", "/api/tiduan/subscriptions/alipay/prepay") { call -> call.ok(call.state.prepay(call, "alipay")) }
    route("POST", "/api/tiduan/subscriptions/wechat/sync") { call ->
        val user = call.user()
        val state = call.state
        val order = state.callerOrder(call.body<TiduanSubscriptionWechatSyncInput>().purchaseId, user.id)
        ensure(order.provider == "wechat", "Purchase was not made with WeChat Pay")
        // No payment provider is asked: an order is paid only if a test marked it so.
        state.grant(order)
        call.ok(TiduanSubscriptionWechatSyncView(
            entitlement = if (order.granted) state.entitlementView(order.targetType, order.targetId) else null,
            order = state.orderView(order),
            purchaseId = order.purchaseId,
        ))
    }
}
