// Stand-in for the ads API, an ad service that is not rebuilt here: a loopback HTTP server that
// answers /appapi/ads.php?action=list with the ads its caller gives it, any other action with
// {"success":false}, and serves the ad images kept beside this file. Every https request of the JVM,
// the code's https://ads.example among them, is handed to it over http.
package com.example.icecastplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class AdsApiStandIn {
    /** The ads that the list action answers with: id, title, image_url, click_url, display_seconds. */
    @Volatile
    var ads: List<Map<String, Any>> = emptyList()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/appapi/ads.php") { exchange ->
            val list = exchange.requestURI.query.orEmpty().split('&').contains("action=list")
            val body = JSONObject().put("success", list)
            if (list) body.put("ads", JSONArray(ads))
            send(exchange, 200, body.toString().toByteArray())
        }
        server.createContext("/images/") { exchange ->
            val image = File("stubs", exchange.requestURI.path.substringAfterLast('/'))
            if (image.isFile) send(exchange, 200, image.readBytes()) else send(exchange, 404, ByteArray(0))
        }
        server.start()
        port = server.address.port
        handHttpsToLoopback()
    }

    fun stop() = server.stop(0)

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        @Volatile
        private var port = 0
        private var handlerSet = false

        @Synchronized
        private fun handHttpsToLoopback() {
            if (handlerSet) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        URL("http", InetAddress.getLoopbackAddress().hostAddress, port, url.file).openConnection()
                }
            }
            handlerSet = true
        }
    }
}
