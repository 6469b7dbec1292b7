package com.lormevik.dogagunlugu.sync

import com.lormevik.dogagunlugu.utils.CrashLog
import com.lormevik.dogagunlugu.utils.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * JSON client of the app's backend. Calls run on the IO dispatcher; authenticated calls carry the
 * signed-in account's token. A non-2xx answer throws [ApiException] with the server's code and
 * message (`{"error": code, "message": text}`).
 */
object ApiClient {
    /** The backend's base URL; a run or test on this machine points it at a local server. */
    @Volatile
    var baseUrl: String = "https://community.example/api"

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** [body] is a JSONObject or a Map; the answer is a JSONObject, a JSONArray or null when empty. */
    suspend fun call(method: String, path: String, body: Any? = null, noAuth: Boolean = false): Any? =
        withContext(Dispatchers.IO) {
            CrashLog.add("api $method ${CrashLog.cleanPath(path)}")
            val json = when (body) {
                null -> null
                is JSONObject -> body
                is Map<*, *> -> JSONObject(body)
                else -> throw IllegalArgumentException("body: ${body.javaClass.name}")
            }
            val req = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .header("User-Agent", Http.USER_AGENT)
                .method(method, json?.toString()?.toRequestBody(JSON)
                    ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody(JSON))
            if (!noAuth) AccountStore.account.value?.let { req.header("Authorization", "Bearer ${it.token}") }
            http.newCall(req.build()).execute().use { res ->
                val text = res.body?.string().orEmpty()
                val parsed = if (text.isBlank()) null else JSONTokener(text).nextValue()
                if (!res.isSuccessful) {
                    val err = parsed as? JSONObject
                    throw ApiException(
                        err?.optString("error")?.ifBlank { null } ?: "http_${res.code}",
                        err?.optString("message")?.ifBlank { null } ?: "Sunucu hatası (${res.code})",
                        res.code,
                    )
                }
                parsed
            }
        }

    suspend fun obj(method: String, path: String, body: JSONObject? = null): JSONObject =
        call(method, path, body) as? JSONObject ?: JSONObject()

    suspend fun arr(method: String, path: String, body: JSONObject? = null): JSONArray =
        call(method, path, body) as? JSONArray ?: JSONArray()

    suspend fun post(path: String, body: JSONObject? = null): Any? = call("POST", path, body)

    suspend fun delete(path: String): Any? = call("DELETE", path)

    /** Saves [url] (absolute, or relative to the backend) to [dest]. */
    suspend fun download(url: String, dest: File) = withContext(Dispatchers.IO) {
        val full = if (url.startsWith("http")) url else baseUrl.trimEnd('/') + url
        val req = Request.Builder().url(full).header("User-Agent", Http.USER_AGENT)
        AccountStore.account.value?.let { req.header("Authorization", "Bearer ${it.token}") }
        http.newCall(req.build()).execute().use { res ->
            if (!res.isSuccessful) throw ApiException("http_${res.code}", "İndirilemedi (${res.code})", res.code)
            dest.parentFile?.mkdirs()
            res.body?.byteStream()?.use { input -> dest.outputStream().use { input.copyTo(it) } }
        }
    }

    /** A short Turkish text for the user. */
    fun friendly(e: Throwable): String = when (e) {
        is ApiException -> e.message
        is UnknownHostException -> "İnternet bağlantısı yok"
        is SocketTimeoutException -> "Sunucu yanıt vermedi"
        is IOException -> "Sunucuya ulaşılamadı"
        else -> e.message ?: "Beklenmeyen hata"
    }
}
