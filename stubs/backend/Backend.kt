// Stand-in for the app's backend (the servers behind com.dorrirel.core.api, the uploader and the Rong IM relay):
// the HTTP server on a loopback port, the routing, the answer envelope {code, message, result, page} and the files.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** An error answer: the negative code and the message that the app shows. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(message: String, code: Int = -1): Nothing = throw Fail(code, message)

/** A list answer with its `page` (pageIndex is zero-based). */
class Paged(val items: List<Any?>, val page: Map<String, Int>)

/** One request: its query (with the fields of a form body), headers and body. */
class Call(val exchange: HttpExchange, val body: ByteArray) {
    private val form = if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) String(body, Charsets.UTF_8) else ""
    val query: Map<String, String> = ((exchange.requestURI.rawQuery ?: "") + "&" + form).split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val isPost get() = exchange.requestMethod == "POST"
    val token: String? get() = exchange.requestHeaders.getFirst("token")

    fun q(name: String) = query[name]?.takeIf { it.isNotEmpty() }
    fun need(name: String) = q(name) ?: fail("缺少参数：$name")
    fun long(name: String) = q(name)?.toLongOrNull()
    fun int(name: String) = q(name)?.toIntOrNull()
    fun double(name: String) = q(name)?.toDoubleOrNull()
    fun json(): JsonObject = try { JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject } catch (e: Exception) { fail("请求内容无效") }

    fun page(list: List<Any?>): Paged {
        val index = maxOf(int("pageIndex") ?: 0, 0)
        val size = (int("pageSize") ?: 20).coerceIn(1, 100)
        val count = (list.size + size - 1) / size
        return Paged(list.drop(index * size).take(size), mapOf("pageIndex" to index, "pageSize" to size, "pageCount" to count, "totalCount" to list.size))
    }
}

/** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm" (the app's formats, in the default time zone) to epoch millis. */
fun millis(text: String?, pattern: String = "yyyy-MM-dd"): Long? =
        text?.let { try { SimpleDateFormat(pattern).parse(it).time } catch (e: Exception) { fail("日期格式错误：$it") } }

/** Kilometres between two positions, to one decimal (haversine). */
fun kilometres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
    return Math.round(6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 10) / 10f
}

/**
 * The server: `Backend.start(port)` (0 picks a free port) binds 127.0.0.1 with fresh state and returns this object, whose
 * [baseUrl] the caller gives the app as the system properties `timelessee.server` and `rong.server`; `Backend.stop()`.
 * A test reaches the seeded leasers' tokens through [leaserToken] and [leaserImToken], completes an Alipay or WeChat
 * payment (what the payment provider's notice does) with [paid] (see [pendingTrades]), and may move [clock] on.
 */
object Backend {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var routes: Map<String, (Call) -> Any?> = emptyMap()
    private var lastId = 1000L
    private val files = HashMap<String, Pair<String, ByteArray>>()

    var port = 0
        private set
    val baseUrl get() = "http://127.0.0.1:$port/"

    lateinit var leasers: Leasers
        private set
    lateinit var accounts: Accounts
        private set
    lateinit var orders: Orders
        private set
    lateinit var wallet: Wallet
        private set
    lateinit var im: Im
        private set

    @Synchronized
    fun start(port: Int = 0): Backend {
        stop()
        lastId = 1000L
        clock = System::currentTimeMillis
        files.clear()
        leasers = Leasers(File("stubs/backend/leasers.json").readText())
        accounts = Accounts()
        orders = Orders()
        wallet = Wallet()
        im = Im()
        routes = mapOf("uploader/nginx/upload" to ::upload, "api/upload_image.ashx" to ::upload) + accounts.routes + leasers.routes + orders.routes + wallet.routes + im.routes
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        server.executor = executor
        server.start()
        this.server = server
        this.port = server.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun nextId() = ++lastId

    /** The clock of orders, coupons and wallet lines (epoch millis); a test may move it on, e.g. past an order's hours. */
    var clock: () -> Long = System::currentTimeMillis

    fun now() = clock()

    fun leaserToken(leaserId: Long) = leasers.byId(leaserId).token
    fun leaserImToken(leaserId: Long) = leasers.byId(leaserId).imToken

    /** The payment provider's notice that the trade [tradeNo] (Alipay's out_trade_no, WeChat's prepayid) was paid. */
    @Synchronized
    fun paid(tradeNo: String) = wallet.settle(tradeNo)

    /** Paths (as routed, e.g. `api/broker/msg/list`) whose next request fails with HTTP 503, as a dropped connection would. */
    val failNext: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** The trades not paid yet, oldest first. */
    val pendingTrades: List<String>
        @Synchronized get() = wallet.pending()

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path.trimStart('/')
            if (path.startsWith("files/")) return file(exchange, path.removePrefix("files/"))
            val body = exchange.requestBody.readBytes()
            if (failNext.remove(path)) return send(exchange, 503, "text/plain; charset=utf-8", "unavailable".toByteArray())
            val answer = JsonObject()
            try {
                val route = routes[path] ?: fail("未知接口：$path")
                val result = synchronized(this) { route(Call(exchange, body)) }
                answer.addProperty("code", 0)
                answer.addProperty("message", "success")
                if (result is Paged) {
                    answer.add("result", gson.toJsonTree(result.items))
                    answer.add("page", gson.toJsonTree(result.page))
                } else if (result != null && result != Unit) {
                    answer.add("result", gson.toJsonTree(result))
                }
            } catch (e: Fail) {
                answer.addProperty("code", e.code)
                answer.addProperty("message", e.message)
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            send(exchange, 500, "text/plain; charset=utf-8", e.toString().toByteArray(Charsets.UTF_8))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Uploaded files as stored; `seed-RRGGBB.png` is a generated solid square of that colour (the seeded pictures). */
    private fun file(exchange: HttpExchange, name: String) {
        val stored = synchronized(this) { files[name] }
        val colour = Regex("seed-([0-9a-f]{6})\\.png").matchEntire(name)?.groupValues?.get(1)
        when {
            stored != null -> send(exchange, 200, stored.first, stored.second)
            colour != null -> {
                val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().apply { color = Color(colour.toInt(16)); fillRect(0, 0, 96, 96); dispose() }
                send(exchange, 200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    fun seedUrl(colour: String) = "${baseUrl}files/seed-$colour.png"

    /** The uploader: each file part of a multipart body is stored and answered with the URL it is then served at. */
    private fun upload(c: Call): List<Map<String, Any>> {
        val boundary = c.exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) fail("请上传文件")
        val results = String(c.body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val id = nextId()
            val name = "$id." + filename.substringAfterLast('.', "bin").lowercase()
            val type = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
            files[name] = type to data
            val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
            mapOf("filename" to filename, "filepath" to "${baseUrl}files/$name", "size" to data.size.toLong(),
                    "contentType" to type, "md5" to md5, "fileId" to id)
        }
        if (results.isEmpty()) fail("请上传文件")
        return results
    }
}

/** Runs the stand-in until the process is killed: `main [port]` (default 8080) prints its base URL. */
fun main(args: Array<String>) {
    Backend.start(args.firstOrNull()?.toInt() ?: 8080)
    println(Backend.baseUrl)
}
