// Stand-in for the transfer service that Net.kt calls, which can't be had here: in memory, on the
// JDK's HTTP server, under /api/v2. Args: PORT [APK VERSION_CODE VERSION_NAME], the release offered.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TransferService(port: Int, private val apk: File? = null, var versionCode: Int = 0, private val versionName: String = "") {
    class Device(val id: String, val token: String, val code: String, val name: String) { var online = false }
    class Transfer(val id: Int, val to: Device, val from: Device, val fileName: String, val bytes: ByteArray, val sourceUrl: String, val message: String) {
        val sha256 = if (sourceUrl.isEmpty()) sha256(bytes) else ""
        var received = false
    }
    class Fail(val code: Int, message: String) : Exception(message)

    val devices = mutableListOf<Device>()
    val transfers = mutableListOf<Transfer>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}/api/v2"

    init {
        server.createContext("/api/v2/") { ex ->
            val body = ex.requestBody.readBytes()
            try {
                synchronized(this) { handle(ex, ex.requestURI.path.removePrefix("/api/v2/app/"), body) }
            } catch (e: Exception) {
                send(ex, (e as? Fail)?.code ?: 400, JSONObject().put("error", JSONObject().put("message", e.message)).toString().toByteArray())
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange, path: String, body: ByteArray) {
        val post = ex.requestMethod == "POST"
        if (path == "public/android-latest") return ok(ex, if (apk == null) JSONObject() else JSONObject().put("versionCode", versionCode)
            .put("versionName", versionName).put("fileName", apk.name).put("url", "$base/app/public/${apk.name}").put("sha256", sha256(apk.readBytes())))
        if (apk != null && path == "public/${apk.name}") return send(ex, 200, apk.readBytes(), "application/octet-stream")
        if (path == "register" && post) {
            val req = JSONObject(String(body))
            var code = req.optString("numericId")
            while (code.length != 8 || devices.any { it.code == code }) code = (10000000..99999999).random().toString()
            val d = Device(UUID.randomUUID().toString(), UUID.randomUUID().toString(), code, req.optString("deviceName"))
            devices += d
            return ok(ex, JSONObject().put("installationId", d.id).put("deviceToken", d.token).put("numericId", d.code))
        }
        val me = devices.find { it.id == ex.requestHeaders.getFirst("X-Installation-Id") && it.token == ex.requestHeaders.getFirst("X-Device-Token") }
            ?: throw Fail(401, "Unknown installation")
        val parts = path.split("/")
        when {
            path == "me" -> ok(ex, JSONObject().put("numericId", me.code))
            path == "heartbeat" && post -> ok(ex, JSONObject().also { me.online = true })
            parts[0] == "receiver" -> device(parts[1]).let { ok(ex, JSONObject().put("numericId", it.code).put("deviceName", it.name)) }
            path == "transfers" && post -> {
                val form = multipart(ex.requestHeaders.getFirst("Content-Type"), body)
                val file = form["file"] ?: throw Fail(400, "No file")
                ok(ex, add(me, form["targetNumericId"]?.second?.let { String(it) }, file.first, file.second, "", form["message"]?.second?.let { String(it) }))
            }
            path == "transfers/link" && post -> {
                val req = JSONObject(String(body))
                val url = req.getString("url")
                ok(ex, add(me, req.optString("targetNumericId"), URI(url).path.orEmpty().substringAfterLast('/').ifEmpty { "link" }, ByteArray(0), url, req.optString("message")))
            }
            path == "transfers/incoming" -> ok(ex, JSONArray(transfers.filter { it.to == me && !it.received }.map {
                JSONObject().put("id", it.id).put("fileName", it.fileName).put("size", it.bytes.size).put("sha256", it.sha256)
                    .put("mimeType", URLConnection.guessContentTypeFromName(it.fileName) ?: "application/octet-stream")
                    .put("sourceUrl", it.sourceUrl).put("message", it.message).put("senderName", it.from.name)
            }))
            parts[0] == "transfers" && parts.getOrNull(2) == "download" -> {
                val t = transfer(me, parts[1])
                val utf8 = URLEncoder.encode(t.fileName, "UTF-8").replace("+", "%20")
                ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"${t.fileName.replace(Regex("[^ !#-~]"), "_")}\"; filename*=UTF-8''$utf8")
                send(ex, 200, t.bytes, "application/octet-stream")
            }
            parts[0] == "transfers" && parts.size == 2 && post -> ok(ex, JSONObject().also { transfer(me, parts[1]).received = true })
            else -> throw Fail(404, "Not found: ${ex.requestMethod} $path")
        }
    }

    private fun device(code: String?) = devices.find { it.code == code } ?: throw Fail(404, "No receiver with code $code")

    private fun transfer(me: Device, id: String) = transfers.find { it.id.toString() == id && it.to == me } ?: throw Fail(404, "No transfer $id")

    private fun add(from: Device, code: String?, name: String, bytes: ByteArray, url: String, message: String?): JSONObject {
        transfers += Transfer(transfers.size + 1, device(code), from, name, bytes, url, message.orEmpty())
        return JSONObject().put("id", transfers.size)
    }

    // multipart/form-data fields: name to (file name, bytes)
    private fun multipart(type: String?, body: ByteArray) = String(body, Charsets.ISO_8859_1)
        .split("--" + type?.substringAfter("boundary=")).drop(1).dropLast(1).associate { part ->
            val head = String(part.substringBefore("\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            val name = Regex(" name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
            name to Pair(file, part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }

    private fun ok(ex: HttpExchange, data: Any) = send(ex, 200, JSONObject().put("data", data).toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun main(args: Array<String>) {
    val service = TransferService(args[0].toInt(), args.getOrNull(1)?.let { File(it) }, args.getOrNull(2)?.toInt() ?: 0, args.getOrNull(3).orEmpty())
    println("Transfer service stand-in at ${service.base}")
}
