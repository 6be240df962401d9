// Stand-in for the app's backend, for runs and tests on this machine: HTTPS on loopback 443 and 2053,
// generate_204 also on HTTP 80. Accounts and orders live in memory, servers in servers.txt; billing
// answers unpaid until a test calls markPaid; mail cannot go out, so sign-in codes are printed and
// kept for the device stand-in's `mail` step.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

private typealias Bag = MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
object BackendStandIn {
    private const val DAY = 86_400L
    private class Raw(val text: String)
    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/binary", val length: Int = body.size)
    private class Fail(val status: Int) : Exception()
    private class Server(val link: String) {
        val uri = URI(link)
        val name: String = uri.fragment
        val country = Regex("([A-Z]{2})-[0-9]+$").find(name)!!.groupValues[1]
    }

    // id, days, price
    private val plans = listOf(Triple(1, 30, "299"), Triple(2, 90, "799"), Triple(3, 365, "2490"))
    private val login = Regex("[a-z0-9._-]{3,64}")
    private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val loopback = InetAddress.getLoopbackAddress()

    // BulkProbe's body: 65,536 bytes with a declared length.
    val probeBody = ByteArray(65_536) { (it * 7 + it / 256).toByte() }

    // Robolectric loads this class again per sandbox; JDK maps under a system property outlive those
    // loaders, so the server starts once per JVM and markPaid from any sandbox reaches its orders.
    private val state get() = System.getProperties()["backend.state"] as Bag

    fun start(): BackendStandIn {
        if (System.getProperties().putIfAbsent("backend.state", HashMap<String, Any?>()) == null) {
            runCatching { serve() }.onFailure { System.getProperties().remove("backend.state"); throw it }
        }
        return this
    }

    @JvmStatic
    fun main(args: Array<String>) { start() }

    // Only a test calls this: billing itself never reports a payment.
    fun markPaid(orderId: Int): Boolean = synchronized(state) {
        val order = table("orders")[orderId] as Bag? ?: return false
        if (orderState(order) != "pending") return false
        order["paid"] = true
        val account = table("accounts")[order["account"]] as Bag? ?: return false
        account["expiresAt"] = maxOf(account["expiresAt"] as Long, now()) + (order["days"] as Int) * DAY
        account["trial"] = false
        true
    }

    // The code last mailed to ADDRESS, as the person reads it.
    fun mail(address: String): String? = synchronized(state) { table("mail")[address.lowercase()] as String? }

    private fun serve() {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore")).use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        for (port in listOf(443, 2053)) {
            HttpsServer.create(InetSocketAddress(loopback, port), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { handle(it) }
                executor = pool
                start()
            }
        }
        HttpServer.create(InetSocketAddress(loopback, 80), 0).apply {
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            executor = pool
            start()
        }
        // The server list's TCP test connects to each server port: accept and close.
        servers().map { it.uri.port }.distinct().forEach { port ->
            val socket = ServerSocket(port, 50, loopback)
            thread(isDaemon = true) { while (true) socket.accept().close() }
        }
    }

    private fun handle(x: HttpExchange) {
        val body = x.requestBody.readBytes().decodeToString()
        val reply = try {
            synchronized(state) { route(x, body) }
        } catch (e: Fail) {
            reply(e.status, "status" to e.status)
        } catch (e: Exception) {
            reply(400, "error" to e.message)
        }
        println("[backend] ${x.requestMethod} ${x.requestURI} ${reply.status}")
        x.responseHeaders.add("Content-Type", reply.type)
        // 0 would mean chunked, which the probe and the updater refuse.
        x.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.length.toLong())
        x.responseBody.use { it.write(reply.body) }
    }

    private fun route(x: HttpExchange, body: String): Reply {
        val path = x.requestURI.path
        val version = Integer.getInteger("backend.versionCode", 2)
        val apk = "ExampleApp $version\n".repeat(256).toByteArray()
        return when {
            path == "/generate_204" -> Reply(204)
            path == "/ip" -> {
                val from = x.remoteAddress.address
                // A one-table GeoIP: the country of the first server at the caller's address.
                val country = servers().firstOrNull { InetAddress.getByName(it.uri.host) == from }?.country
                reply(200, "ip" to from.hostAddress, "country" to country)
            }
            path == "/mobile/v1/probe/body-v1" -> Reply(200, probeBody)
            path == "/mobile/releases/latest.json" ->
                reply(200, "versionCode" to version, "sha256" to digest(apk), "size" to apk.size)
            // A test's fault (-Dbackend.apkFault): bytes of another digest, or a body short of its length.
            path == "/mobile/releases/ExampleApp-$version.apk" -> when (System.getProperty("backend.apkFault")) {
                "digest" -> Reply(200, apk.reversedArray())
                "short" -> Reply(200, apk, length = apk.size + 1)
                else -> Reply(200, apk)
            }
            path.startsWith("/sub/") -> {
                val account = table("accounts").values.map { it as Bag }
                    .firstOrNull { it["sub"] == path.removePrefix("/sub/") } ?: throw Fail(404)
                if (account["expiresAt"] as Long <= now()) throw Fail(403)
                val links = servers().joinToString("\n") { it.link }
                Reply(200, Base64.getEncoder().encode(links.toByteArray()))
            }
            path.startsWith("/mobile/v1/") -> api(
                "${x.requestMethod} ${path.removePrefix("/mobile/v1/")}",
                x.requestURI.rawQuery.orEmpty().split("&"),
                body,
                x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
            )
            else -> throw Fail(404)
        }
    }

    private fun api(route: String, query: List<String>, body: String, token: String?): Reply {
        val accounts = table("accounts")
        val f = { name: String -> field(body, name) }
        when (route) {
            "GET availability" -> return reply(200, "email" to true)
            "POST first-open" -> {
                val id = f("installation")?.takeIf { it.length in 1..64 } ?: throw Fail(400)
                table("installs")[id] = body
                return reply(200)
            }
            "POST login" -> {
                val name = f("name")?.trim()?.lowercase() ?: throw Fail(400)
                val password = f("password") ?: throw Fail(400)
                if (name.length > 254 || !name.matches(login) && !name.matches(email)) throw Fail(422)
                if (password.length !in 10..128) throw Fail(422)
                limit("login:$name", 5)
                val account = accounts[name] as Bag?
                val hash = digest("$name\n$password".toByteArray())
                if (f("register") == "true") {
                    if (account != null) throw Fail(409)
                    return session(create(name, hash))
                }
                if (account?.get("password") != hash) {
                    hit("login:$name")
                    throw Fail(403)
                }
                return session(name)
            }
            "POST email" -> {
                val address = f("email")?.trim()?.lowercase()?.takeIf { it.matches(email) } ?: throw Fail(422)
                limit("mail:$address", 3)
                hit("mail:$address")
                val code = "%08d".format(SecureRandom().nextInt(100_000_000))
                table("codes")[address] = listOf(code, now() + 600)
                table("mail")[address] = code
                println("[backend] sign-in code for $address: $code")
                return reply(200)
            }
            "POST verify" -> {
                val address = f("email")?.trim()?.lowercase() ?: throw Fail(400)
                limit("verify:$address", 5)
                val sent = table("codes")[address] as List<*>?
                if (sent == null || sent[0] != f("code")?.trim() || now() > sent[1] as Long) {
                    hit("verify:$address")
                    throw Fail(403)
                }
                table("codes").remove(address)
                return session(if (address in accounts) address else create(address, null))
            }
        }
        val tokens = table("tokens")
        val name = tokens[token] as String? ?: throw Fail(401)
        val account = accounts[name] as Bag
        val orders = table("orders")
        when {
            route == "POST logout" -> return reply(200).also { tokens.remove(token) }
            route == "POST account/delete" -> {
                accounts.remove(name)
                tokens.values.removeAll { it == name }
                orders.values.removeAll { (it as Bag)["account"] == name }
                return reply(200)
            }
            route == "GET account" -> return account(account, "catalogFormat=2" in query)
            route == "POST order" -> {
                val plan = plans.firstOrNull { it.first == f("plan")?.toIntOrNull() } ?: throw Fail(422)
                // One open invoice per account.
                if (orders.values.any { (it as Bag)["account"] == name && orderState(it) == "pending" }) {
                    throw Fail(409)
                }
                val id = next("orderSeq")
                val until = now() + Integer.getInteger("backend.orderSeconds", 900)
                orders[id] = hashMapOf<String, Any?>("account" to name, "days" to plan.second, "until" to until)
                val checkout = "https://t.me/example_checkout_bot?start=order$id"
                return reply(200, "orderId" to id, "checkout" to checkout)
            }
            route.startsWith("GET order/") -> {
                val id = route.substringAfter("/").toIntOrNull()
                val order = orders[id] as Bag?
                if (order?.get("account") != name) throw Fail(404)
                return reply(200, "orderId" to id, "state" to orderState(order!!))
            }
        }
        throw Fail(404)
    }

    private fun account(account: Bag, catalog: Boolean): Reply {
        val expiresAt = account["expiresAt"] as Long
        val active = expiresAt > now()
        val fields = mutableListOf<Pair<String, Any?>>(
            "active" to active,
            "trial" to account["trial"],
            "expires" to LocalDate.ofEpochDay(expiresAt / DAY).toString(),
            "expiresAt" to expiresAt,
            "plans" to plans.map { json("id" to it.first, "days" to it.second, "price" to it.third) },
            "checkoutAvailable" to true,
            "supportRef" to account["ref"],
        )
        if (active) {
            val servers = servers()
            // The first load after sign-up finds the routes still being prepared; later ones ready.
            val ready = account.put("seen", true) == true
            fields += "access" to "https://service.example/sub/${account["sub"]}"
            fields += "catalogRevision" to digest(servers.joinToString("\n") { it.link }.toByteArray()).take(16)
            fields += "readiness" to json(
                "state" to if (ready) "ready" else "unknown",
                "routes" to if (ready) servers.map { json("node" to it.name) } else listOf(),
            )
            if (catalog) {
                fields += "routeCatalog" to json(
                    "format" to 2,
                    "routes" to servers.map { json("country" to it.country, "name" to it.name, "link" to it.link) },
                )
            }
        }
        return reply(200, *fields.toTypedArray())
    }

    // A new account gets the 3-day trial the sign-up texts promise.
    private fun create(name: String, password: String?): String {
        table("accounts")[name] = hashMapOf<String, Any?>(
            "password" to password,
            "expiresAt" to now() + 3 * DAY,
            "trial" to true,
            "sub" to UUID.randomUUID().toString(),
            "ref" to "VB-${10_000 + next("refSeq")}",
        )
        return name
    }

    private fun session(name: String) =
        UUID.randomUUID().toString().let { table("tokens")[it] = name; reply(200, "token" to it) }

    private fun orderState(order: Bag) = when {
        order["paid"] == true -> "paid"
        now() >= order["until"] as Long -> "expired"
        else -> "pending"
    }

    // Attempts per key within the last 10 minutes; over max answers 429.
    private fun hits(key: String) =
        (table("hits").getOrPut(key) { ArrayList<Long>() } as MutableList<Long>).apply { removeAll { it < now() - 600 } }
    private fun limit(key: String, max: Int) { if (hits(key).size >= max) throw Fail(429) }
    private fun hit(key: String) { hits(key).add(now()) }

    private fun next(key: String) = ((state[key] as Int? ?: 0) + 1).also { state[key] = it }
    private fun table(name: String) = state.getOrPut(name) { HashMap<Any?, Any?>() } as MutableMap<Any?, Any?>
    private fun now() = System.currentTimeMillis() / 1000
    private fun digest(data: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private fun servers() = File(System.getProperty("backend.servers", "stubs/backend/servers.txt"))
        .readLines().filter { it.startsWith("vless://") }.map(::Server)

    // Request bodies are flat JSON from org.json: a string (escapes undone) or a bare value by key.
    private fun field(body: String, name: String): String? =
        Regex(""""$name"\s*:\s*(?:"((?:[^"\\]|\\.)*)"|([^,}\s]+))""").find(body)?.let {
            it.groups[2]?.value ?: it.groupValues[1].replace(Regex("""\\(.)"""), "$1")
        }

    private fun reply(status: Int, vararg pairs: Pair<String, Any?>) =
        Reply(status, json(*pairs).text.toByteArray(), "application/json")
    private fun json(vararg pairs: Pair<String, Any?>) =
        Raw(pairs.joinToString(",", "{", "}") { "${text(it.first)}:${value(it.second)}" })
    private fun value(v: Any?): String = when (v) {
        is Raw -> v.text
        is String -> text(v)
        is List<*> -> v.joinToString(",", "[", "]") { value(it) }
        else -> v.toString()
    }
    private fun text(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
