/*
 * Wraps the app's HTTP calls to a transfer service, along with the local state those calls depend
 * on. Registration stores an installation id, a device token and a numeric id in a private
 * SharedPreferences file. open() attaches the first two as headers when they exist, so calls made
 * before ensureRegistered go out without credentials. Downloads come either from a direct link or
 * from the API, are hashed with SHA-256 while being written, and are kept only when the digest
 * matches. Received files are logged in the same preferences as a JSON array, newest first, while
 * uploads and links go out as multipart or JSON POSTs.
 */
package site.zaltezo.receiver

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object Net {
    // The JVM property zaltezo.api points it at another service.
    val API_BASE: String get() = System.getProperty("zaltezo.api") ?: "https://api.transfer-service.example/api/v2"

    private const val PREFS = "zaltezo"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun installationId(ctx: Context): String? = prefs(ctx).getString("installationId", null)
    fun deviceToken(ctx: Context): String? = prefs(ctx).getString("deviceToken", null)
    fun numericId(ctx: Context): String? = prefs(ctx).getString("numericId", null)

    /**
     * Builds a connection without sending anything yet; identity headers are added only when
     * stored values exist, and timeouts are 15 s to connect and 60 s between reads.
     */
    private fun open(path: String, method: String, ctx: Context, json: Boolean): HttpURLConnection {
        return (URL(API_BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 60000
            installationId(ctx)?.let { setRequestProperty("X-Installation-Id", it) }
            deviceToken(ctx)?.let { setRequestProperty("X-Device-Token", it) }
            if (json) setRequestProperty("Content-Type", "application/json")
        }
    }

    private fun body(c: HttpURLConnection): String {
        // Reading responseCode is what sends the request; non-2xx bodies come from errorStream,
        // which may be null, giving an empty string that JSONObject parsing in callers rejects
        // with an exception.
        val stream = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Hashes ANDROID_ID with a multiply-by-31 string hash into a suggested code; for "ab", h =
     * 97*31 + 98 = 3105, so the candidate is 10003105. The server's reply decides the stored
     * value.
     */
    private fun codeCandidate(ctx: Context): String {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "zaltezo"
        var h = 0
        for (ch in aid) h = h * 31 + ch.code
        return (10000000 + (kotlin.math.abs(h) % 90000000)).toString()
    }

    /**
     * Three paths: with both numericId and installationId cached it returns at once without
     * network; with only an installation it fetches the code from /app/me and caches it only if
     * non-empty; otherwise it registers afresh and stores all three values from the response.
     */
    fun ensureRegistered(ctx: Context): String {
        numericId(ctx)?.let { if (installationId(ctx) != null) return it }
        if (installationId(ctx) != null) {
            val c = open("/app/me", "GET", ctx, false)
            val num = JSONObject(body(c)).optJSONObject("data")?.optString("numericId")
            if (!num.isNullOrEmpty()) prefs(ctx).edit().putString("numericId", num).apply()
            return num ?: ""
        }
        val payload = JSONObject()
            .put("deviceName", Build.MODEL ?: "Android")
            .put("operatingSystem", "Android")
            .put("osVersion", Build.VERSION.RELEASE ?: "")
            .put("architecture", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("numericId", codeCandidate(ctx))
        val c = open("/app/register", "POST", ctx, true)
        c.doOutput = true
        // getJSONObject and getString throw if data or any field is missing, and since apply comes
        // last, preferences stay untouched in that case.
        c.outputStream.use { it.write(payload.toString().toByteArray()) }
        val data = JSONObject(body(c)).getJSONObject("data")
        prefs(ctx).edit()
            .putString("installationId", data.getString("installationId"))
            .putString("deviceToken", data.getString("deviceToken"))
            .putString("numericId", data.getString("numericId"))
            .apply()
        return data.getString("numericId")
    }

    /**
     * Failures are swallowed; calling body(c) is what forces the request to be sent and completed.
     */
    fun heartbeat(ctx: Context) {
        try {
            val c = open("/app/heartbeat", "POST", ctx, true)
            c.doOutput = true
            c.outputStream.use { it.write(JSONObject().put("appVersion", BuildConfig.VERSION_NAME).toString().toByteArray()) }
            body(c)
        } catch (_: Exception) {
        }
    }

    fun androidLatest(ctx: Context): JSONObject {
        val c = open("/app/public/android-latest", "GET", ctx, false)
        return JSONObject(body(c)).optJSONObject("data") ?: JSONObject()
    }

    /**
     * A missing data array yields an empty array, but a body that is not JSON still throws.
     */
    fun incoming(ctx: Context): JSONArray {
        val c = open("/app/transfers/incoming", "GET", ctx, false)
        return JSONObject(body(c)).optJSONArray("data") ?: JSONArray()
    }

    /**
     * Best-effort: any error is ignored, so callers cannot tell whether the server received the
     * acknowledgement.
     */
    fun ack(ctx: Context, id: Int) {
        try {
            val c = open("/app/transfers/$id", "POST", ctx, false)
            body(c)
        } catch (_: Exception) {
        }
    }

    /**
     * uri is either a MediaStore content URI with a null path, or a FileProvider URI paired with
     * the absolute file path; isApk is false for MediaStore results.
     */
    data class DownloadResult(val uri: String, val fileName: String, val isApk: Boolean, val path: String?)

    fun download(
        ctx: Context,
        id: Int,
        fileName: String,
        mime: String?,
        expectedSha: String?,
        sourceUrl: String?,
        onProgress: (Long, Long) -> Unit
    ): DownloadResult {
        // An http(s) source URL is fetched directly; everything else
        // streams from the API.
        val c = if (!sourceUrl.isNullOrBlank() && Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(sourceUrl)) {
            (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = true
                connectTimeout = 15000
                readTimeout = 60000
                setRequestProperty("User-Agent", "ZalteZo/1.0")
            }
        } else {
            open("/app/transfers/$id/download", "GET", ctx, false).apply {
                instanceFollowRedirects = true
            }
        }
        /**
         * Throws before anything is created on disk. contentLengthLong is -1 when the length is
         * unknown and reaches onProgress unchanged.
         */
        if (c.responseCode !in 200..299) throw RuntimeException("HTTP ${c.responseCode}")
        val total = c.contentLengthLong
        val cd = c.getHeaderField("Content-Disposition")
        /**
         * A Content-Disposition name overrides the caller's fileName and also decides the APK
         * check and which storage branch runs.
         */
        val finalName = nameFromDisposition(cd) ?: fileName
        val isApk = finalName.lowercase().endsWith(".apk")
        val md = MessageDigest.getInstance("SHA-256")

        /**
         * On Android 10 and later, non-APK files go to shared Downloads through MediaStore; APKs,
         * and every file on older versions, go to the app-specific directory and come back with a
         * file path.
         */
        c.inputStream.use { input ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isApk) {
                // MediaStore entry stays pending until the checksum is verified.
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, finalName)
                    put(MediaStore.Downloads.MIME_TYPE, mime ?: "application/octet-stream")
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = ctx.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw RuntimeException("Cannot create download entry")
                try {
                    resolver.openOutputStream(uri)!!.use { copyStream(input, it, total, md, onProgress) }
                } catch (e: Exception) {
                    // Any copy failure, including the NullPointerException from a null output
                    // stream, removes the pending entry before rethrowing.
                    resolver.delete(uri, null, null)
                    throw e
                }
                // Verify before publishing so a bad file never lands.
                if (!verify(md, expectedSha)) {
                    resolver.delete(uri, null, null)
                    throw RuntimeException("Checksum verification failed")
                }
                // Clearing first makes the update change only IS_PENDING, which makes the finished
                // entry visible.
                values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                return DownloadResult(uri.toString(), finalName, false, null)
            } else {
                // App-specific external Downloads dir, exposed through FileProvider.
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                dir?.mkdirs()
                // Keeps only the last path segment and replaces backslash, slash, colon, asterisk,
                // question mark, quote, angle brackets and pipe with underscores; "a/b:c.txt"
                // becomes "b_c.txt".
                val file = File(dir, File(finalName).name.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
                // Rejects names such as ".." that resolve outside dir; the check is skipped when
                // dir is null.
                if (dir != null && !file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    throw RuntimeException("Invalid file name")
                }
                // An existing file of the same name is truncated and overwritten.
                FileOutputStream(file).use { copyStream(input, it, total, md, onProgress) }
                if (!verify(md, expectedSha)) {
                    file.delete()
                    throw RuntimeException("Checksum verification failed")
                }
                // getUriForFile throws IllegalArgumentException unless the authority matches a
                // FileProvider configured for this package and the file lies in one of its paths.
                val uri = FileProvider.getUriForFile(
                    ctx, "${ctx.packageName}.fileprovider", file
                ).toString()
                return DownloadResult(uri, finalName, isApk, file.absolutePath)
            }
        }
    }

    /**
     * Prepends the new entry and copies at most 49 older ones, so the list never exceeds 50
     * entries; an entry with the same uri is not replaced.
     */
    fun addReceived(ctx: Context, name: String, uri: String, path: String?) {
        val arr = receivedList(ctx)
        val next = JSONArray()
        next.put(JSONObject().put("name", name).put("uri", uri).put("path", path ?: "").put("time", System.currentTimeMillis()))
        val lim = minOf(arr.length(), 49)
        for (i in 0 until lim) next.put(arr.getJSONObject(i))
        prefs(ctx).edit().putString("received", next.toString()).apply()
    }

    /**
     * Stored text that fails to parse yields an empty list, which the next add or remove then
     * overwrites.
     */
    fun receivedList(ctx: Context): JSONArray =
        try { JSONArray(prefs(ctx).getString("received", "[]")) } catch (_: Exception) { JSONArray() }

    // Forget a received-file entry by its uri
    fun removeReceived(ctx: Context, uri: String) {
        val arr = receivedList(ctx)
        val next = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Drops every entry whose uri matches, not only the first one.
            if (o.optString("uri") != uri) next.put(o)
        }
        prefs(ctx).edit().putString("received", next.toString()).apply()
    }

    /**
     * Prefers the filename* form, stripping an optional UTF-8'' prefix and percent-decoding, with
     * the raw value used if decoding fails. URLDecoder also turns '+' into a space. For
     * 'attachment; filename="a b.txt"' the plain pattern yields a b.txt.
     */
    private fun nameFromDisposition(cd: String?): String? {
        if (cd == null) return null
        Regex("filename\\*=(?:UTF-8'')?([^;]+)", RegexOption.IGNORE_CASE).find(cd)?.let {
            return try { URLDecoder.decode(it.groupValues[1].trim(), "UTF-8") } catch (_: Exception) { it.groupValues[1].trim() }
        }
        Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)?.let { return it.groupValues[1].trim() }
        return null
    }

    // Display name of a picked document Uri
    private fun displayName(ctx: Context, uri: Uri): String {
        // A failed query, a null cursor or an empty cursor all fall back to "file".
        try {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0) ?: "file"
            }
        } catch (_: Exception) {
        }
        return "file"
    }

    // Stream a picked file to the API as multipart/form-data (constant memory)
    fun uploadFile(ctx: Context, targetCode: String, uri: Uri, message: String?, onProgress: (Long) -> Unit): JSONObject {
        val name = displayName(ctx, uri)
        // The boundary is the current time in milliseconds.
        val boundary = System.currentTimeMillis().toString()
        val c = open("/app/transfers", "POST", ctx, false)
        c.doOutput = true
        // Chunked mode sends the body in 64 KiB chunks instead of buffering all of it to compute
        // Content-Length.
        c.setChunkedStreamingMode(65536)
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        val head = StringBuilder()
        head.append("--$boundary\r\nContent-Disposition: form-data; name=\"targetNumericId\"\r\n\r\n$targetCode\r\n")
        if (!message.isNullOrBlank())
            head.append("--$boundary\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n$message\r\n")
        // Double quotes are stripped so the name cannot close the filename parameter early; the
        // file bytes follow this header directly.
        head.append("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${name.replace("\"", "")}\"\r\nContent-Type: application/octet-stream\r\n\r\n")

        c.outputStream.use { out ->
            out.write(head.toString().toByteArray())
            var sent = 0L
            // onProgress receives cumulative bytes sent, since no total is known. If the input
            // stream is null, the exception is thrown inside the output block before the closing
            // boundary is written.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val r = input.read(buf)
                    if (r < 0) break
                    out.write(buf, 0, r)
                    sent += r
                    onProgress(sent)
                }
            } ?: throw RuntimeException("Cannot open the selected file")
            // The boundary with trailing dashes terminates the multipart body.
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        val res = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        val text = res?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Failures throw with the server's error.message when one can be extracted, otherwise
        // "HTTP <code>".
        if (c.responseCode !in 200..299) throw RuntimeException(errMsg(text, c.responseCode))
        return JSONObject(text).optJSONObject("data") ?: JSONObject()
    }

    // Send a web link to another installation
    fun sendLink(ctx: Context, targetCode: String, url: String, message: String?) {
        val c = open("/app/transfers/link", "POST", ctx, true)
        c.doOutput = true
        val payload = JSONObject().put("targetNumericId", targetCode).put("url", url)
        if (!message.isNullOrBlank()) payload.put("message", message)
        c.outputStream.use { it.write(payload.toString().toByteArray()) }
        val res = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        val text = res?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (c.responseCode !in 200..299) throw RuntimeException(errMsg(text, c.responseCode))
    }

    // Look up a receiver by numeric code
    fun lookupReceiver(ctx: Context, code: String): JSONObject {
        // Returns an empty object when the response carries no data object.
        val c = open("/app/receiver/$code", "GET", ctx, false)
        return JSONObject(body(c)).optJSONObject("data") ?: JSONObject()
    }

    /**
     * optString returns an empty string when message is absent, so an error object without one
     * gives empty text; an unparseable body or a missing error object gives "HTTP <code>".
     */
    private fun errMsg(text: String, code: Int): String {
        return try {
            JSONObject(text).optJSONObject("error")?.optString("message")
                ?: "HTTP $code"
        } catch (_: Exception) {
            "HTTP $code"
        }
    }

    /**
     * Each chunk is written and then added to the digest, so the hash covers exactly the bytes
     * stored; onProgress receives the running count and the unchanged total.
     */
    private fun copyStream(input: InputStream, out: OutputStream, total: Long, md: MessageDigest, onProgress: (Long, Long) -> Unit) {
        val buf = ByteArray(65536)
        var done = 0L
        while (true) {
            val r = input.read(buf)
            if (r < 0) break
            out.write(buf, 0, r)
            md.update(buf, 0, r)
            done += r
            onProgress(done, total)
        }
    }

    /**
     * A null or blank expected hash accepts any content. digest() also resets md, so each call
     * must follow exactly one copy.
     */
    private fun verify(md: MessageDigest, expectedSha: String?): Boolean {
        if (expectedSha.isNullOrBlank()) return true
        val hex = md.digest().joinToString("") { "%02x".format(it) }
        return hex.equals(expectedSha, ignoreCase = true)
    }
}
