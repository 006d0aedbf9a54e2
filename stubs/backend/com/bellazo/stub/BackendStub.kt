// Stand-in for the BELLAZO backend, which can't be had here: a small HTTP server on this machine
// (loopback) that answers the calls of data/BellazoApi from in-memory state with the real rules.
// Two outside services stay plain stand-ins inside it: the card payment (every invoice stays unpaid;
// only test code may call markPaid) and VPN key provisioning (a new key just gets a generated
// config text). Start it alone with the README's command; BellazoApi reaches it through the
// system property bellazo.baseUrl.
package com.bellazo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Serves the app's HTTP calls from in-memory users, tokens, messages and invoices. handle reads
 * the JSON body, the query and the bearer token, then route dispatches on method plus path while
 * holding the instance lock, so handlers change shared state one request at a time. Register and
 * login need no token; every other route needs one issued by auth. Handlers throw Refusal to give
 * a status and detail, and any other exception becomes a 400. Balances and history amounts are
 * kept in kopecks, so requested rubles and plan prices are multiplied by 100.
 */
class BackendStub(port: Int = 0, private val random: Random = Random.Default) {

    /** A refusal: its status and the text the app shows. */
    class Refusal(val status: Int, val detail: String) : Exception(detail)

    private class Plan(val price: Long, val days: Long, val keys: Int)

    private class Key(val id: String, val clientId: String, val name: String, val config: String,
                      val createdAt: String, val isTrial: Boolean, val expiresAt: String)

    private class User(val id: Long, var username: String, val password: String, val promoCode: String) {
        var balance = 0L
        var tariff: String? = null
        var subscription: LocalDateTime? = null
        var avatar = ""
        var trialUsed = false
        val createdAt: String = now()
        val keys = ArrayList<Key>()
        val contacts = LinkedHashSet<Long>()
        val requestsFrom = LinkedHashSet<Long>()
        val blocked = HashSet<Long>()
        val history = ArrayList<JsonObject>()
        val notifications = ArrayList<JsonObject>()
    }

    private class Message(val from: Long, val to: Long, val text: String, val createdAt: String, var read: Boolean = false)

    private class Invoice(val id: Long, val paymentId: String, val user: User, val amount: Long) {
        var paid = false
        var credited = false
    }

    private val plans = mapOf(
        "ghost" to Plan(149, 30, 1),
        "invisible" to Plan(249, 30, 3),
        "bustgud" to Plan(399, 30, 5),
        "unlimit" to Plan(990, 90, 10),
    )
    private val avatars = listOf("fire", "ghost", "panda", "owl", "ufo")
    private val bustgudAvatars = listOf("flame", "bolt", "diamond", "star", "crown")
    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val messages = ArrayList<Message>()
    private val invoices = ArrayList<Invoice>()
    private var nextNotificationId = 1L
    private val keyBytes = SecureRandom()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** Test code only: the card payment marks this invoice paid (the app never can). */
    @Synchronized
    fun markPaid(paymentId: String) {
        invoices.first { it.paymentId == paymentId }.paid = true
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/pay/")) {
                return reply(ex, 200, "<html><body><h3>Оплата BELLAZO</h3><p>платёжный сервис здесь недоступен: счёт не оплачен</p></body></html>", "text/html")
            }
            val text = ex.requestBody.readBytes().decodeToString()
            val req = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { 200 to route(ex.requestMethod + " " + path, req, query, token) }
        } catch (r: Refusal) {
            r.status to buildJsonObject { put("detail", r.detail) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("detail", "неверный запрос: ${e.message}") }
        }
        reply(ex, status, body.toString(), "application/json")
    }

    private fun reply(ex: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, req: JsonObject, query: Map<String, String>, token: String?): JsonElement {
        when (call) {
            "POST /api/auth/register" -> return register(req.str("username"), req.str("password"), req.optStr("promo"))
            "POST /api/auth/login" -> {
                val u = users.firstOrNull { it.username == req.str("username").trim() && it.password == req.str("password") }
                    ?: throw Refusal(401, "неверный логин или пароль")
                return auth(u)
            }
        }
        val me = token?.let { tokens[it] } ?: throw Refusal(401, "нужно войти")
        return when (call) {
            "GET /api/auth/me" -> userJson(me)
            "POST /api/auth/logout" -> { tokens.remove(token); ok() }
            "POST /api/profile/username" -> changeUsername(me, req.str("username").trim())
            "POST /api/profile/avatar" -> setAvatar(me, req.str("avatar"))
            "GET /api/wallet/balance" -> buildJsonObject { put("balance", me.balance) }
            "GET /api/wallet/history" -> JsonObject(mapOf("history" to JsonArray(me.history.reversed())))
            "POST /api/wallet/yookassa/create" -> createPayment(me, req.long("amount"))
            "POST /api/wallet/yookassa/reconcile" -> reconcile(me)
            "GET /api/keys" -> keys(me)
            "POST /api/keys/create" -> createKey(me, req.str("name"))
            "POST /api/keys/delete" -> deleteKey(me, req.str("key_id"))
            "POST /api/trial/claim" -> claimTrial(me)
            "POST /api/plans/buy" -> buyPlan(me, req.str("plan"))
            "POST /api/wallet/transfer" -> transfer(me, req.str("to_username"), req.long("amount"))
            "POST /api/friends/search" -> friendsSearch(me, req.str("username").trim())
            "POST /api/friends/request" -> friendRequest(me, req.str("username"))
            "GET /api/friends/requests" -> JsonObject(mapOf("requests" to JsonArray(me.requestsFrom.map { friendJson(byId(it)) })))
            "POST /api/friends/respond" -> friendRespond(me, req.str("username"), req.str("action"))
            "GET /api/messages/contacts" -> contacts(me)
            "GET /api/messages" -> messages(me, query["peer"] ?: throw Refusal(400, "не указан собеседник"))
            "POST /api/messages" -> sendMessage(me, req.str("to_username"), req.str("text"))
            "POST /api/bonus/spin" -> spin(me, req.str("prize_type"), req["amount"]?.jsonPrimitive?.longOrNull)
            "GET /api/notifications" -> JsonObject(mapOf("notifications" to JsonArray(me.notifications)))
            else -> throw Refusal(404, "не найдено")
        }
    }

    private fun register(username: String, password: String, promo: String?): JsonElement {
        val name = username.trim()
        if (name.length < 3) throw Refusal(400, "логин не короче 3 символов")
        if (password.length < 4) throw Refusal(400, "пароль не короче 4 символов")
        if (name == ADMIN || findUser(name) != null) throw Refusal(409, "логин уже занят")
        if (promo != null && users.none { it.promoCode.equals(promo.trim(), ignoreCase = true) }) {
            throw Refusal(400, "промокод не найден")
        }
        val id = users.size + 1L
        val u = User(id, name, password, "BZ$id").also { users += it }
        messages += Message(ADMIN_ID, u.id, "добро пожаловать в BELLAZO", now())
        return auth(u)
    }

    private fun auth(u: User): JsonElement {
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return JsonObject(mapOf("token" to JsonPrimitive(token), "user" to userJson(u)))
    }

    private fun userJson(u: User) = buildJsonObject {
        put("id", u.id)
        put("username", u.username)
        put("role", "user")
        put("balance", u.balance)
        put("subscription_expires", u.subscription?.let { JsonPrimitive(it.format(TIME)) } ?: JsonNull)
        put("created_at", u.createdAt)
        put("tariff", u.tariff?.let { JsonPrimitive(it) } ?: JsonNull)
        put("promo_code", u.promoCode)
        put("trial_offer", !u.trialUsed)
        put("avatar", u.avatar)
    }

    private fun changeUsername(me: User, name: String): JsonElement {
        if (name.length < 3) throw Refusal(400, "минимум 3 символа")
        if (name == ADMIN || findUser(name)?.let { it !== me } == true) throw Refusal(409, "логин уже занят")
        me.username = name
        return ok()
    }

    private fun setAvatar(me: User, avatar: String): JsonElement {
        if (avatar in bustgudAvatars && me.tariff != "bustgud") throw Refusal(403, "эта иконка доступна по тарифу Bustgud")
        if (avatar !in avatars && avatar !in bustgudAvatars) throw Refusal(400, "нет такой иконки")
        me.avatar = avatar
        return buildJsonObject { put("avatar", avatar) }
    }

    private fun createPayment(me: User, amount: Long): JsonElement {
        if (amount !in 1..999_999) throw Refusal(400, "укажи сумму от 1 до 999999")
        val inv = Invoice(invoices.size + 1L, UUID.randomUUID().toString(), me, amount).also { invoices += it }
        return buildJsonObject {
            put("invoice_id", inv.id)
            put("payment_id", inv.paymentId)
            put("payment_url", "$url/pay/${inv.paymentId}")
        }
    }

    private fun reconcile(me: User): JsonElement {
        val due = invoices.filter { it.user === me && it.paid && !it.credited }
        due.forEach {
            it.credited = true
            credit(me, it.amount * 100, "topup", "пополнение")
        }
        return buildJsonObject { put("credited", due.size); put("balance", me.balance) }
    }

    private fun hasSubscription(u: User) = u.subscription?.isAfter(LocalDateTime.now()) == true

    private fun allowedKeys(u: User) = plans[u.tariff]?.keys ?: 1

    private fun keys(me: User) = buildJsonObject {
        put("keys", JsonArray(me.keys.map { k ->
            buildJsonObject {
                put("id", k.id); put("name", k.name); put("config", k.config); put("vpn_link", "")
                put("created_at", k.createdAt); put("client_id", k.clientId); put("is_trial", k.isTrial)
                put("expires_at", k.expiresAt); put("source", "awp")
            }
        }))
        put("limit", buildJsonObject {
            put("tariff", me.tariff?.let { JsonPrimitive(it) } ?: JsonNull)
            put("extra_limit", 0)
            put("allowed_total", allowedKeys(me))
            put("existing", me.keys.size)
            put("can_create", hasSubscription(me) && me.keys.size < allowedKeys(me))
            put("has_subscription", hasSubscription(me))
        })
    }

    private fun createKey(me: User, name: String, trial: Boolean = false): JsonElement {
        if (!trial && !hasSubscription(me)) throw Refusal(403, "нужна подписка: купи тариф или возьми пробный")
        if (!trial && me.keys.size >= allowedKeys(me)) throw Refusal(403, "лимит ключей исчерпан")
        if (name.isBlank()) throw Refusal(400, "укажи название ключа")
        val n = me.keys.size + 1
        val config = """
            [Interface]
            PrivateKey = ${newKey()}
            Address = 10.8.${me.id % 250}.${n % 250 + 2}/32
            DNS = 1.1.1.1

            [Peer]
            PublicKey = ${newKey()}
            Endpoint = localhost:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        val expires = if (trial) me.subscription!!.format(TIME) else ""
        me.keys += Key(UUID.randomUUID().toString(), "c${me.id}-$n-${random.nextInt(1000, 9999)}",
            name.trim(), config, now(), trial, expires)
        return ok()
    }

    private fun newKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { keyBytes.nextBytes(it) })

    private fun deleteKey(me: User, keyId: String): JsonElement {
        if (!me.keys.removeIf { it.clientId == keyId || it.id == keyId }) throw Refusal(404, "ключ не найден")
        return ok()
    }

    private fun claimTrial(me: User): JsonElement {
        if (me.trialUsed) throw Refusal(409, "пробный период уже использован")
        me.trialUsed = true
        val end = LocalDateTime.now().plusDays(TRIAL_DAYS)
        me.subscription = me.subscription?.takeIf { it.isAfter(end) } ?: end
        createKey(me, "BELLAZO trial", trial = true)
        history(me, "trial", 0, "пробный период")
        return ok()
    }

    private fun buyPlan(me: User, code: String): JsonElement {
        val plan = plans[code] ?: throw Refusal(400, "неизвестный тариф")
        if (me.balance < plan.price * 100) throw Refusal(402, "недостаточно средств: нужно ${plan.price} ₽")
        me.balance -= plan.price * 100
        history(me, "plan", -plan.price * 100, "тариф $code")
        me.tariff = code
        val from = me.subscription?.takeIf { it.isAfter(LocalDateTime.now()) } ?: LocalDateTime.now()
        me.subscription = from.plusDays(plan.days)
        return buildJsonObject {
            put("status", "ok"); put("tariff", code); put("expires", me.subscription!!.format(TIME))
        }
    }

    private fun transfer(me: User, to: String, amount: Long): JsonElement {
        val peer = findUser(to) ?: throw Refusal(404, "пользователь не найден")
        if (peer === me) throw Refusal(400, "нельзя перевести самому себе")
        if (amount <= 0) throw Refusal(400, "укажи сумму от 1 до 999999")
        if (me.balance < amount * 100) throw Refusal(402, "недостаточно средств")
        me.balance -= amount * 100
        history(me, "transfer_out", -amount * 100, "перевод → ${peer.username}")
        credit(peer, amount * 100, "transfer_in", "перевод от ${me.username}")
        notify(peer, "${me.username} перевёл тебе $amount ₽")
        return buildJsonObject { put("balance", me.balance) }
    }

    private fun friendsSearch(me: User, text: String) = JsonObject(mapOf("users" to JsonArray(
        users.filter { it !== me && text.isNotEmpty() && it.username.contains(text, ignoreCase = true) }.map { friendJson(it) }
    )))

    private fun friendJson(u: User) = buildJsonObject { put("username", u.username); put("avatar", u.avatar) }

    private fun friendRequest(me: User, username: String): JsonElement {
        val peer = findUser(username) ?: throw Refusal(404, "пользователь не найден")
        if (peer === me) throw Refusal(400, "нельзя добавить самого себя")
        if (peer.id in me.contacts) throw Refusal(409, "уже в друзьях")
        if (me.id in peer.blocked) throw Refusal(403, "пользователь ограничил заявки")
        if (peer.requestsFrom.add(me.id)) notify(peer, "${me.username} хочет добавить тебя в друзья")
        return ok()
    }

    private fun friendRespond(me: User, username: String, action: String): JsonElement {
        val peer = findUser(username)?.takeIf { it.id in me.requestsFrom } ?: throw Refusal(404, "заявка не найдена")
        when (action) {
            "accept" -> { me.contacts += peer.id; peer.contacts += me.id; peer.requestsFrom -= me.id }
            "decline" -> Unit
            "block" -> me.blocked += peer.id
            else -> throw Refusal(400, "неизвестное действие")
        }
        me.requestsFrom -= peer.id
        return ok()
    }

    private fun conversation(me: User, peerId: Long) =
        messages.filter { (it.from == me.id && it.to == peerId) || (it.from == peerId && it.to == me.id) }

    private fun contacts(me: User): JsonElement {
        val rows = (listOf(ADMIN_ID) + me.contacts).map { id ->
            val chat = conversation(me, id)
            buildJsonObject {
                put("username", if (id == ADMIN_ID) ADMIN else byId(id).username)
                put("label", if (id == ADMIN_ID) "Администрация BELLAZO" else "")
                put("avatar", if (id == ADMIN_ID) "" else byId(id).avatar)
                put("last", chat.lastOrNull()?.text ?: "")
                put("last_at", chat.lastOrNull()?.createdAt ?: "")
                put("unread", chat.count { it.to == me.id && !it.read })
                put("type", if (id == ADMIN_ID) "channel" else "user")
            }
        }
        return JsonObject(mapOf("contacts" to JsonArray(rows)))
    }

    private fun peerOf(me: User, username: String): Long {
        if (username == ADMIN) return ADMIN_ID
        return findUser(username)?.id?.takeIf { it in me.contacts } ?: throw Refusal(403, "переписка только с друзьями")
    }

    private fun messages(me: User, peer: String): JsonElement {
        val peerId = peerOf(me, peer)
        val chat = conversation(me, peerId)
        chat.filter { it.to == me.id }.forEach { it.read = true }
        return buildJsonObject {
            put("peer", peer)
            put("peer_avatar", if (peerId == ADMIN_ID) "" else byId(peerId).avatar)
            put("messages", JsonArray(chat.map { m ->
                buildJsonObject { put("me", m.from == me.id); put("text", m.text); put("created_at", m.createdAt) }
            }))
        }
    }

    private fun sendMessage(me: User, to: String, text: String): JsonElement {
        val peerId = peerOf(me, to)
        if (peerId == ADMIN_ID) throw Refusal(403, "канал только для чтения")
        if (text.isBlank()) throw Refusal(400, "пустое сообщение")
        messages += Message(me.id, peerId, text, now())
        notify(byId(peerId), "${me.username}: $text")
        return ok()
    }

    private fun spin(me: User, prizeType: String, amount: Long?): JsonElement {
        val chance = when (prizeType) {
            "cash" -> {
                if (amount == null || amount < 30) throw Refusal(400, "минимальный выигрыш 30 ₽")
                min(70.0, max(0.5, 3000.0 / amount))
            }
            "unlimit" -> 1.0
            else -> throw Refusal(400, "неизвестный приз")
        }
        if (me.balance < SPIN_COST) throw Refusal(402, "недостаточно средств: прокрут стоит 30 ₽")
        me.balance -= SPIN_COST
        history(me, "spin", -SPIN_COST, "прокрут рулетки")
        val win = random.nextDouble(100.0) < chance
        // The wheel's win sector is centred on 180° and spans chance * 3.6 degrees.
        val half = chance * 1.8
        val angle = if (win) 180 + random.nextDouble(-half, half) else (180 + half + random.nextDouble(360 - 2 * half)) % 360
        if (win && prizeType == "cash") credit(me, amount!! * 100, "spin_win", "выигрыш в рулетке")
        if (win && prizeType == "unlimit") {
            me.tariff = "unlimit"
            me.subscription = (me.subscription?.takeIf { it.isAfter(LocalDateTime.now()) } ?: LocalDateTime.now()).plusDays(plans.getValue("unlimit").days)
        }
        return buildJsonObject {
            put("win", win); put("prize_type", prizeType); put("chance", chance); put("angle", angle)
            put("amount", if (prizeType == "cash") JsonPrimitive(amount) else JsonNull)
            put("unlimit", prizeType == "unlimit" && win)
            put("balance", me.balance)
        }
    }

    private fun credit(u: User, kopecks: Long, type: String, note: String) {
        u.balance += kopecks
        history(u, type, kopecks, note)
    }

    private fun history(u: User, type: String, kopecks: Long, note: String) {
        u.history += buildJsonObject { put("type", type); put("amount", kopecks); put("note", note); put("created_at", now()) }
    }

    private fun notify(u: User, text: String) {
        u.notifications += buildJsonObject { put("id", nextNotificationId++); put("text", text); put("created_at", now()) }
    }

    private fun ok() = buildJsonObject { put("status", "ok") }

    private fun findUser(name: String) = users.firstOrNull { it.username == name.trim() }

    private fun byId(id: Long) = users.first { it.id == id }

    private fun JsonObject.optStr(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.str(name: String): String = optStr(name) ?: ""

    private fun JsonObject.long(name: String): Long = this[name]?.jsonPrimitive?.longOrNull ?: 0

    companion object {
        const val ADMIN = "admin"
        private const val ADMIN_ID = 0L
        private const val SPIN_COST = 3000L
        private const val TRIAL_DAYS = 3L
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        private fun now(): String = LocalDateTime.now().format(TIME)

        /** Runs the stand-in alone: `bellazo.stub.port` picks the port (default 8080). */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub(System.getProperty("bellazo.stub.port")?.toInt() ?: 8080).start()
            println("BELLAZO backend stand-in at ${stub.url} (-Dbellazo.baseUrl=${stub.url})")
            Thread.currentThread().join()
        }
    }
}
