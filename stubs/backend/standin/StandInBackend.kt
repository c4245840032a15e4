// Stand-in for the device backend (enrollment, device sync and model hosts), which these machines
// cannot reach. A small HTTP server on the JDK's com.sun.net.httpserver with its state in memory:
// it issues enrollment tokens, checks device tokens, keeps what the device sends and serves what
// an operator added through the plain calls below. Point the app at it with the system property
// anywatch.api = url.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StandInBackend(port: Int = 0) : AutoCloseable {
    private class Model(val json: JSONObject, val bytes: ByteArray)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val enrollmentTokens = ConcurrentHashMap.newKeySet<String>()
    private val deviceIds = ConcurrentHashMap<String, String>()
    private val cameras = CopyOnWriteArrayList<JSONObject>()
    private val tasks = CopyOnWriteArrayList<JSONObject>()
    private val models = ConcurrentHashMap<String, Model>()
    private val commands = CopyOnWriteArrayList<JSONObject>()

    /** What devices sent: health reports, accepted events, model installation reports (with model_id). */
    val healthReports = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val installations = CopyOnWriteArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        server.createContext("/api/v1/") { exchange ->
            val reply = try {
                route(exchange)
            } catch (error: Exception) {
                500 to JSONObject().put("detail", error.message ?: error.toString()).toString()
            }
            val body = reply.second as? ByteArray ?: reply.second.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    // Operator side.

    fun issueEnrollmentToken(): String = UUID.randomUUID().toString().also { enrollmentTokens.add(it) }

    /** Device id of an activated device token, or null. */
    fun deviceIdOf(deviceToken: String): String? = deviceIds[deviceToken]

    fun revokeDevice(deviceToken: String) {
        deviceIds.remove(deviceToken)
    }

    fun addCamera(id: String, name: String) {
        cameras.add(JSONObject().put("id", id).put("name", name))
    }

    fun addTask(task: JSONObject) {
        tasks.add(task)
    }

    /** A model file; checksum and minimum agent version are what the catalog declares. */
    fun addModel(
        id: String,
        bytes: ByteArray,
        architecture: String = "universal",
        version: String = "1",
        minimumAgentVersion: String = "1.0.0",
        checksum: String = sha256(bytes),
    ) {
        val json = JSONObject().put("id", id).put("name", "Model $id").put("skill", "object_count")
            .put("version", version).put("architecture", architecture).put("checksum_sha256", checksum)
            .put("size_bytes", bytes.size).put("minimum_agent_version", minimumAgentVersion)
            .put("download_url", "/devices/me/models/$id/file")
        models[id] = Model(json, bytes)
    }

    /** Queues a command for the device; returns its id. */
    fun addCommand(type: String): String =
        UUID.randomUUID().toString().also { commands.add(JSONObject().put("id", it).put("command_type", type)) }

    fun pendingCommands(): List<String> = commands.map { it.getString("command_type") }

    // Device side.

    /** The status and body (a String, or a ByteArray for a model file) of one request. */
    private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/v1")
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        if (method == "POST" && path == "/enrollment/activate") return activate(JSONObject(body))
        if (!path.startsWith("/devices/me/")) return 404 to detail("Not found")
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val deviceId = token?.let { deviceIds[it] } ?: return 401 to detail("Invalid device token")
        val parts = path.removePrefix("/devices/me/").split('/')
        return when {
            method == "POST" && path == "/devices/me/health" -> {
                healthReports.add(JSONObject(body).put("device_id", deviceId))
                200 to "{}"
            }
            method == "POST" && path == "/devices/me/events" -> receiveEvent(JSONObject(body))
            method == "GET" && path == "/devices/me/cameras" -> 200 to JSONArray(cameras).toString()
            method == "GET" && path == "/devices/me/tasks" -> 200 to JSONArray(tasks).toString()
            method == "GET" && path == "/devices/me/commands" -> 200 to JSONArray(commands).toString()
            method == "GET" && path == "/devices/me/models" -> {
                val architecture = query(exchange)["architecture"]
                200 to JSONArray(models.values.map { it.json }.filter {
                    it.getString("architecture") in setOf(architecture, "universal")
                }).toString()
            }
            method == "GET" && parts.size == 3 && parts[0] == "models" && parts[2] == "file" ->
                models[parts[1]]?.let { 200 to it.bytes } ?: (404 to detail("No such model"))
            method == "POST" && parts.size == 3 && parts[0] == "models" && parts[2] == "installation" -> {
                installations.add(JSONObject(body).put("model_id", parts[1]))
                200 to "{}"
            }
            method == "POST" && parts.size == 3 && parts[0] == "commands" && parts[2] == "acknowledge" ->
                if (commands.removeIf { it.getString("id") == parts[1] }) 200 to "{}" else 404 to detail("No such command")
            else -> 404 to detail("Not found")
        }
    }

    private fun activate(request: JSONObject): Pair<Int, String> {
        val token = request.optString("token")
        if (!enrollmentTokens.remove(token)) return 400 to detail("Invalid or used activation token")
        val deviceId = "device-" + UUID.randomUUID().toString().take(8)
        val deviceToken = UUID.randomUUID().toString()
        deviceIds[deviceToken] = deviceId
        return 201 to JSONObject().put("device_id", deviceId).put("device_token", deviceToken).toString()
    }

    private fun receiveEvent(event: JSONObject): Pair<Int, String> {
        val missing = listOf("event_uuid", "kind", "severity", "occurred_at").filter { event.optString(it).isBlank() }
        if (missing.isNotEmpty()) return 422 to detail("Missing $missing")
        if (event.getString("severity") !in setOf("info", "notice", "warning", "critical")) {
            return 422 to detail("Unknown severity")
        }
        events.add(event)
        return 201 to "{}"
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }

    private fun detail(text: String) = JSONObject().put("detail", text).toString()

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Runs the stand-in alone: `main [port]`; prints its URL and one enrollment token. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StandInBackend(args.firstOrNull()?.toInt() ?: 8080)
            println("backend ${backend.url}")
            println("enrollment token ${backend.issueEnrollmentToken()}")
        }
    }
}
