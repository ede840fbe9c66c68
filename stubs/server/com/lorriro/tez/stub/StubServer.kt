package com.lorriro.tez.stub

// Stand-in for the app's backend (the FieldAppV1 REST API behind ApiServiceInterface), which
// can't be had. It runs in-process on a free loopback port, keeps its records in memory, seeded
// from stubs/server/seed.json, and does the real work: OTPs sent as "SMS" to an outbox, session
// and refresh tokens, per-user records. Routes live in *Routes.kt files, one group per file, each
// a StubServer extension called from init; an endpoint is one `route("VERB path/{id}") { ... }`.

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

data class Sms(val phone: String, val text: String)

/** A file part of a multipart request: the request path, the part name and what came in it. */
class Upload(val path: String, val field: String, val fileName: String, val contentType: String?, val data: ByteArray) {
    val size get() = data.size
}

/** Thrown by a handler to answer `code` with `{"statusMessage": message}`. */
class Fail(val code: Int, message: String) : Exception(message)

val JsonObject.id get() = this["user_id"].asInt

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

/** The usual success body; `extra` adds payload keys. */
fun ok(message: String, vararg extra: Pair<String, Any?>) = mapOf("statusMessage" to message, "statusCode" to 200, *extra)

val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

class StubServer private constructor(seedFile: File) {

    private class Route(val method: String, val parts: List<String>, val open: Boolean, val handler: Req.() -> Any)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Route>()
    private val lock = Any()
    private val sent = CopyOnWriteArrayList<Sms>()
    private val files = CopyOnWriteArrayList<Upload>()
    private val store = HashMap<String, MutableList<JsonObject>>()
    internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal val seed: JsonObject = seedFile.reader().use { JsonParser.parseReader(it).asJsonObject }
    internal val users: List<JsonObject> = seed.getAsJsonArray("users").map { it.asJsonObject }

    // Tokens: session -> user id; refresh -> (user id, its current session); signed-out sessions;
    // phone -> its latest unused OTP.
    internal val sessions = HashMap<String, Int>()
    internal val refreshes = HashMap<String, Pair<Int, String>>()
    internal val revoked = HashSet<String>()
    internal val otps = HashMap<String, String>()

    val baseUrl = "http://127.0.0.1:${http.address.port}/FieldAppV1/"
    val outbox: List<Sms> get() = sent.toList()
    val uploads: List<Upload> get() = files.toList()
    /** Uploads handed out at a url under /FieldAppV1/uploads/: that path -> the upload. */
    internal val served = ConcurrentHashMap<String, Upload>()

    init {
        authRoutes()
        attendanceRoutes()
        contentRoutes()
        http.createContext("/files/") { ex -> sendFile(ex, File(seedFile.absoluteFile.parentFile, "files")) }
        http.createContext("/FieldAppV1/uploads/") { ex -> served[ex.requestURI.path].let { send(ex, it?.data, it?.contentType) } }
        customerRoutes()
        prospectRoutes()
        dashboardRoutes()
        beatPlanRoutes()
        isdRoutes()
        orderRoutes()
        storeRoutes()
        dmaRoutes()
        http.createContext("/") { ex -> answer(ex) }
        http.start()
    }

    fun stop() = http.stop(0)

    fun expireSession(sessionToken: String) {
        synchronized(lock) { sessions.remove(sessionToken) }
    }

    /**
     * Adds a route. `spec` is "VERB path": a path under /FieldAppV1/ ("user/otp") or, with a
     * leading slash, under the host root; `{name}` segments are read with `str("name")`.
     * Routes are signed-in only unless `open`.
     */
    fun route(spec: String, open: Boolean = false, handler: Req.() -> Any) {
        val (method, path) = spec.split(" ")
        synchronized(lock) { routes += Route(method, path.split("/"), open, handler) }
    }

    fun user(id: Int) = users.first { it.id == id }

    fun userByPhone(phone: String) = users.firstOrNull { it["phone"].asString == phone.filter(Char::isDigit) }

    /** A user's records of one kind (e.g. "attendance"), kept in memory for the server's life. */
    fun records(userId: Int, kind: String) = store.getOrPut("$userId/$kind") { mutableListOf() }

    fun sms(phone: String, text: String) {
        sent += Sms(phone, text)
        println("SMS to $phone: $text")
    }

    /** New session and refresh tokens for a user, as the Token JSON. */
    fun issue(userId: Int): Map<String, String> {
        val session = UUID.randomUUID().toString().replace("-", "")
        val refresh = UUID.randomUUID().toString().replace("-", "")
        sessions[session] = userId
        refreshes[refresh] = userId to session
        return mapOf("session_token" to session, "refresh_token" to refresh)
    }

    private fun answer(ex: HttpExchange) {
        val (code, body) = try {
            synchronized(lock) { 200 to dispatch(ex) }
        } catch (f: Fail) {
            f.code to mapOf("statusMessage" to f.message)
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("statusMessage" to "Internal error: $e")
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Any {
        val path = ex.requestURI.path.let { if (it.startsWith("/FieldAppV1/")) it.removePrefix("/FieldAppV1/") else it }
        val parts = path.split("/")
        // The best match has the most literal segments: "x/profile" wins over "x/{id}".
        val route = routes.filter { r ->
            r.method == ex.requestMethod && r.parts.size == parts.size &&
                r.parts.indices.all { r.parts[it] == parts[it] || r.parts[it].startsWith("{") }
        }.maxByOrNull { r -> r.parts.count { !it.startsWith("{") } } ?: fail(404, "No such endpoint: ${ex.requestMethod} $path")
        for (h in listOf("Accept-Language", "Bundle-Id", "Version", "User-Agent", "App-Id"))
            if (ex.requestHeaders.getFirst(h).isNullOrEmpty()) fail(400, "Missing header $h")
        val args = JsonObject()
        route.parts.forEachIndexed { i, p -> if (p.startsWith("{")) args.addProperty(p.trim('{', '}'), parts[i]) }
        form(ex.requestURI.rawQuery, args)
        val got = mutableListOf<Upload>()
        val req = Req(this, ex, args, readBody(ex, args, path, got), got)
        if (!route.open) {
            val token = ex.requestHeaders.getFirst("Session-Token")
            if (token in revoked) fail(403, "Session expired")
            req.userId = sessions[token] ?: fail(401, "Unauthorized")
        }
        return route.handler(req).also { files += got }
    }

    // Puts the body's fields into args (JSON, form or multipart text parts) and returns it as JSON.
    private fun readBody(ex: HttpExchange, args: JsonObject, path: String, got: MutableList<Upload>): JsonElement? {
        val data = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val text = String(data, Charsets.UTF_8)
        val body: JsonElement? = when {
            data.isEmpty() -> null
            type.startsWith("multipart/") -> JsonObject().also { multipart(data, type.substringAfter("boundary=").substringBefore(";"), it, path, got) }
            type.startsWith("application/x-www-form-urlencoded") -> JsonObject().also { form(text, it) }
            else -> try { JsonParser.parseString(text) } catch (e: Exception) { fail(400, "Body is not JSON") }
        }
        if (body is JsonObject) body.entrySet().forEach { (k, v) -> args.add(k, v) }
        return body
    }

    private fun form(raw: String?, into: JsonObject) {
        raw?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split("=", limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
            into.addProperty(k, v)
        }
    }

    private fun multipart(data: ByteArray, boundary: String, into: JsonObject, path: String, got: MutableList<Upload>) {
        val latin = Charsets.ISO_8859_1
        for (part in String(data, latin).split("--${boundary.trim('"')}").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName == null) into.addProperty(name, String(content.toByteArray(latin), Charsets.UTF_8))
            else got += Upload(path, name, fileName, Regex("(?i)content-type: *(\\S+)").find(head)?.groupValues?.get(1), content.toByteArray(latin))
        }
    }

    companion object {
        /** Starts a server on a free loopback port and points the app at it ("tez.api.url"). */
        fun start(seed: File = File("stubs/server/seed.json")): StubServer =
            StubServer(seed).also { System.setProperty("tez.api.url", it.baseUrl) }
    }
}

/**
 * One request: its arguments (path, query and body fields merged), its body, the files that came
 * with it and, on signed-in routes, its user.
 */
class Req(val server: StubServer, val exchange: HttpExchange, val args: JsonObject, val body: JsonElement?, val files: List<Upload>) {
    var userId = 0
        internal set

    val user get() = server.user(userId)

    fun opt(key: String): String? = (args[key] as? JsonPrimitive)?.asString?.takeIf { it.isNotBlank() }

    fun str(key: String) = opt(key) ?: fail(400, "$key is required")

    fun int(key: String) = str(key).toIntOrNull() ?: fail(400, "$key must be a whole number")

    fun num(key: String, default: Double? = null) =
        (opt(key) ?: default?.toString() ?: fail(400, "$key is required")).toDoubleOrNull() ?: fail(400, "$key must be a number")

    fun date(key: String): LocalDate = str(key).let {
        try { LocalDate.parse(it, DAY) } catch (e: Exception) { fail(400, "$key must be yyyy-MM-dd") }
    }

    fun time(key: String): LocalDateTime = str(key).let {
        try { LocalDateTime.parse(it, TIME) } catch (e: Exception) { fail(400, "$key must be yyyy-MM-dd HH:mm:ss") }
    }

    /** Refuses a user id (query or body) that is not the session's own. */
    fun mine(key: String = "user_id") {
        val id = opt(key) ?: return
        if (id.toDoubleOrNull() != userId.toDouble()) fail(400, "$key $id is not the signed-in user")
    }

    fun records(kind: String) = server.records(userId, kind)
}
