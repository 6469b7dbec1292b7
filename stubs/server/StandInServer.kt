/*
 * STAND-IN (tests and local runs only; not part of the app). Replaces the app's own backend server
 * and the public HTTP APIs it calls (Open-Meteo forecast/archive/elevation, Overpass), none of
 * which can be reached from this machine. One in-memory HTTP server on 127.0.0.1 (random free
 * port): the backend under `baseUrl` (…/api, routes in Backend.kt), the public APIs under their own
 * paths (/v1/forecast, /v1/archive, /v1/elevation, /api/interpreter; PublicApis.kt).
 * [StandInServer.routePublicHosts] sends the app's fixed https URLs of those hosts here (and
 * photon.komoot.io's place search, Photon.kt).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler

class StandInServer private constructor(private val http: HttpServer) {
    val port: Int = http.address.port
    val origin = "http://127.0.0.1:$port"
    /** Base URL of the app's backend, for ApiClient.baseUrl. */
    val baseUrl = "$origin/api"
    val backend = Backend(origin)

    /** The last 6-digit code "mailed" to [email] (verification or password reset), or null. */
    fun mailedCode(email: String): String? = backend.mailedCode(email)

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = Req(ex)
            PublicApis.handle(req) ?: if (req.path.startsWith("/api/")) backend.handle(req, req.path.removePrefix("/api"))
            else throw Fail(404, "not_found", "Böyle bir adres yok.")
        } catch (f: Fail) {
            json(JSONObject().put("error", f.code).put("message", f.message), f.status)
        } catch (e: Exception) {
            e.printStackTrace()
            json(JSONObject().put("error", "server_error").put("message", "Sunucuda bir hata oluştu."), 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    companion object {
        private const val PORT_PROP = "standin.server.port"
        private const val ROUTED_PROP = "standin.server.routed"
        private val HOSTS = setOf("api.open-meteo.com", "archive-api.open-meteo.com", "overpass-api.de", "photon.komoot.io")

        /** Starts a server on a free port; routed public hosts go to the last one started. */
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            val s = StandInServer(http)
            http.createContext("/") { s.handle(it) }
            http.start()
            System.setProperty(PORT_PROP, s.port.toString())
            return s
        }

        /**
         * Installs (once per JVM, whichever class loader asks first) a URL handler factory whose
         * https handler sends the public hosts to the running stand-in as plain http, path
         * and query kept; every other URL goes to the JDK's own handler.
         */
        @Synchronized
        fun routePublicHosts() {
            if (System.getProperty(ROUTED_PROP) != null) return
            // A URL made before the factory exists keeps the JDK's https handler; URLs built
            // against it as context reuse that handler.
            val jdkHttps = URL("https://localhost/")
            val https = object : URLStreamHandler() {
                private fun target(u: URL): URL =
                    if (u.host.lowercase() in HOSTS) {
                        val port = System.getProperty(PORT_PROP) ?: throw IOException("stand-in server not started")
                        URL("http", "127.0.0.1", port.toInt(), u.file)
                    } else URL(jdkHttps, u.toExternalForm())
                override fun openConnection(u: URL): URLConnection = target(u).openConnection()
                override fun openConnection(u: URL, p: Proxy): URLConnection = target(u).openConnection(p)
                override fun getDefaultPort() = 443
            }
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") https else null }
            System.setProperty(ROUTED_PROP, "1")
        }
    }
}

/** An error answer: `{"error": code, "message": Turkish text}` with [status]. */
class Fail(val status: Int, val code: String, override val message: String) : Exception(message)

class Reply(val status: Int, val type: String, val bytes: ByteArray)

fun json(body: Any, status: Int = 200) =
    Reply(status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

/** One request: method, decoded path, query parameters, headers and body. */
class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
        .associate { kv ->
            val k = kv.substringBefore("=")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(kv.substringAfter("=", ""), "UTF-8")
        }
    val headers: Map<String, String> = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
    val bytes: ByteArray = ex.requestBody.use { it.readBytes() }
    val body: JSONObject by lazy {
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject()
        else try { JSONObject(text) } catch (e: Exception) { throw Fail(400, "bad_request", "İstek okunamadı.") }
    }

    /** The `{}` segments of [sub] when method [m] and [pattern] ("/posts/{}/comments") match, else null. */
    fun match(m: String, sub: String, pattern: String): List<String>? {
        if (m != method) return null
        val a = sub.trim('/').split('/')
        val p = pattern.trim('/').split('/')
        if (a.size != p.size) return null
        val out = ArrayList<String>()
        for (i in a.indices) {
            if (p[i] == "{}") out += a[i] else if (p[i] != a[i]) return null
        }
        return out
    }
}
