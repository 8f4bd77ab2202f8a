/*
 * STAND-IN for the app's API server (the real one can't be had here). It answers the endpoints of
 * core/network/TiduanApiService.kt from an in-memory state, on 127.0.0.1, for tests and local runs.
 */
package com.elberia.tiduan.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/** Reads what the app sends: unknown keys are skipped, absent nullable keys read as null. */
val RequestJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** Writes every key, nulls and defaults included, as the app's strict decoding expects. */
val ResponseJson = Json { encodeDefaults = true; explicitNulls = true }

/** An error the way the app reads it: HTTP status plus a JSON body {"error": ..., "code": ...}. */
class ApiFailure(val status: Int, val code: String, message: String) : RuntimeException(message)

fun unauthenticated(): Nothing = throw ApiFailure(401, "unauthenticated", "Authentication is required")
fun notFound(message: String): Nothing = throw ApiFailure(404, "not_found", message)
fun conflict(message: String, code: String = "conflict"): Nothing = throw ApiFailure(409, code, message)
fun forbidden(message: String, code: String = "forbidden"): Nothing = throw ApiFailure(403, code, message)
fun invalid(message: String, code: String = "validation_failed"): Nothing = throw ApiFailure(400, code, message)
fun ensure(condition: Boolean, message: String) { if (!condition) invalid(message) }

class Reply(val status: Int, val body: ByteArray?, val contentType: String = "application/json; charset=utf-8")

class Call(
    val exchange: HttpExchange,
    val server: StandInServer,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
) {
    val state: StandInState get() = server.state
    var setCookie: String? = null

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)
    fun queryInt(name: String): Int = query[name]?.toIntOrNull() ?: invalid("$name must be an integer")

    inline fun <reified T> body(): T = try {
        RequestJson.decodeFromString<T>(bytes.decodeToString())
    } catch (error: IllegalArgumentException) {
        invalid("Invalid request")
    }

    fun sessionToken(): String? = header("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("${StandInServer.SessionCookie}=") }?.substringAfter('=')

    /** The signed-in user; 401 without a live session, 403 while the account awaits deletion. */
    fun user(allowPendingDeletion: Boolean = false): StandInState.User {
        val user = state.userForSession(sessionToken()) ?: unauthenticated()
        if (!allowPendingDeletion && user.deletionRequestedAt != null) {
            forbidden("Account is pending deletion", "account_pending_deletion")
        }
        return user
    }

    fun url(path: String): String = server.baseUrl + path.removePrefix("/")
}

/** Encodes with the app's own serializers; users without a gender read as one the app does not know. */
inline fun <reified T> Call.ok(value: T): Reply = Reply(200, state.withUnsetGenders(ResponseJson.encodeToJsonElement(value)).toString().encodeToByteArray())

class StandInServer(port: Int = 0, val settings: StandInSettings = StandInSettings()) {
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    val state = StandInState(settings) { baseUrl }

    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (Call) -> Reply)
    private val routes = mutableListOf<Route>()

    fun route(method: String, template: String, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
        val pattern = Regex("^" + template.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, pattern, names, handler)
    }

    init {
        authRoutes(this)
        teamRoutes(this)
        checkInRoutes(this)
        projectRoutes(this)
        fileAndBillingRoutes(this)
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "stand-in-server").apply { isDaemon = true } }
    }

    fun start(): StandInServer = apply { http.start() }
    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod.uppercase()
        val bytes = exchange.requestBody.readBytes()
        val reply = try {
            val build = exchange.requestHeaders.getFirst("X-Tiduan-App-Build")?.toIntOrNull()
            if (path.startsWith("/api/") && path != "/api/mobile/config" && build != null && build < settings.minSupportedBuild) {
                throw ApiFailure(426, "client_update_required", "Client update required")
            }
            val candidates = routes.filter { it.pattern.matches(path) }
            // Literal segments win over path parameters, e.g. /checkin-tasks/current over /checkin-tasks/{taskId}.
            val route = candidates.filter { it.method == method }.minByOrNull { it.names.size }
                ?: if (candidates.isEmpty()) notFound("Route was not found") else throw ApiFailure(405, "method_not_allowed", "Method not allowed")
            val values = route.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) }
            val call = Call(exchange, this, route.names.zip(values).toMap(), parseQuery(exchange.requestURI.rawQuery), bytes)
            val result = synchronized(state) { route.handler(call) }
            call.setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            result
        } catch (failure: ApiFailure) {
            Reply(failure.status, errorBody(failure.code, failure.message.orEmpty()))
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, errorBody("internal_error", "Internal server error"))
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        val body = reply.body
        exchange.sendResponseHeaders(reply.status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
    }

    private fun errorBody(code: String, message: String): ByteArray =
        buildJsonObject { put("error", message); put("code", code) }.toString().encodeToByteArray()

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { pair -> URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8) }

    companion object {
        const val SessionCookie = "tiduan_session"
    }
}

/** Answers JSON null, as the subscription endpoints do when there is no entitlement. */
fun jsonNullReply(): Reply = Reply(200, JsonNull.toString().encodeToByteArray())

/** Replaces "gender" with a value the app does not know in objects of users who never set one. */
fun StandInState.withUnsetGenders(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> {
        val id = (element["id"] as? JsonPrimitive)?.content
        JsonObject(element.mapValues { (key, value) ->
            if (key == "gender" && id != null && users[id]?.gender == null) JsonPrimitive("unspecified") else withUnsetGenders(value)
        })
    }
    is JsonArray -> JsonArray(element.map { withUnsetGenders(it) })
    else -> element
}

/**
 * Starts the stand-in: `main [port]` (default 8080). Mobile config comes from system properties
 * standin.minSupportedBuild / standin.minRecommendedBuild / standin.latestBuild.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val settings = StandInSettings(
        minSupportedBuild = Integer.getInteger("standin.minSupportedBuild", 1),
        minRecommendedBuild = Integer.getInteger("standin.minRecommendedBuild", 1),
        latestBuild = Integer.getInteger("standin.latestBuild", 3),
    )
    val server = StandInServer(port, settings).start()
    println("Tiduan API stand-in listening at ${server.baseUrl}")
}
