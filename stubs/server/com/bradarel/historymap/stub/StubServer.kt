// Stand-in for the app's own server (GlobalConfig.urlAPI), which can't be had here. It answers every
// API path the app calls from the small data files in stubs/server/resources/stubdata, computing each
// answer from the request, and serves the map images that search results point to. It binds
// 127.0.0.1 only and decrypts the SM2 (C1C3C2) bodies with its own key pair.
package com.bradarel.historymap.stub

import com.ibm.icu.util.ChineseCalendar
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.util.encoders.Hex
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class StubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val curve = ECNamedCurveTable.getByName("sm2p256v1")
    private val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
    private val privateKey = BigInteger(255, SecureRandom()).add(BigInteger.ONE)

    /** Uncompressed public point, hex: what GlobalConfig.pubKey takes. */
    val publicKeyHex: String = Hex.toHexString(curve.g.multiply(privateKey).normalize().getEncoded(false))
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Session year by token; login and timerLocator set it, announcements read it. */
    private val sessions = ConcurrentHashMap<String, Int>()
    /** Paths requested so far, in order (for checking that a cache spared a call). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val places = JSONArray(data("places.json"))
    private val maps = JSONArray(data("maps.json"))
    private val hots = JSONObject(data("hots.json"))
    private val annos = JSONArray(data("announcements.json"))
    private val today = JSONObject(data("today.json"))

    init {
        server.createContext("/") { ex ->
            try {
                requests.add(ex.requestURI.path)
                handle(ex)
            } catch (e: Exception) {
                send(ex, 400, "text/plain", (e.message ?: "bad request").toByteArray())
            }
        }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun data(name: String): String =
        javaClass.getResourceAsStream("/stubdata/$name")!!.use { String(it.readBytes(), Charsets.UTF_8) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/images/")) {
            // /images/<n>/<file> (a map's own address) and /images/<file> are served from the same file
            val bytes = javaClass.getResourceAsStream("/stubdata/images/${path.substringAfterLast('/')}")?.use { it.readBytes() }
            if (bytes == null) send(ex, 404, "text/plain", "not found".toByteArray())
            else send(ex, 200, "image/png", bytes)
            return
        }
        val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val token = ex.requestHeaders.getFirst("token") ?: ""
        val answer: JSONObject = when (path) {
            "/android/api/login" -> login(JSONObject(decrypt(body)))
            "/android/api/timerLocator" -> changeYear(token, JSONObject(decrypt(body)))
            "/android/api/announcements" -> { decrypt(body); announcement(token) }
            "/android/api/search/tips" -> search(JSONObject(body), withPlace = false)
            "/android/api/search/location" -> search(JSONObject(body), withPlace = true)
            "/android/api/search/map" -> mapSearch(JSONObject(body))
            "/android/api/search/hots" -> ok(JSONObject().put("hots", hots.optJSONArray(JSONObject(body).optString("type")) ?: JSONArray()))
            "/android/api/today/list" -> todayList(LocalDate.now())
            "/android/api/today/detail" -> byId(JSONObject(body).getString("id"), ::detail)
            "/android/api/today/chapter" -> byId(JSONObject(body).getString("id"), ::chapter)
            else -> { send(ex, 404, "text/plain", "no such path".toByteArray()); return }
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decrypt(hex: String): String {
        val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
        engine.init(false, ECPrivateKeyParameters(privateKey, domain))
        val bytes = Hex.decode(hex.trim())
        return String(engine.processBlock(bytes, 0, bytes.size), Charsets.UTF_8)
    }

    private fun ok(data: Any) = JSONObject().put("ret", 0).put("msg", "ok").put("data", data)
    private fun fail(ret: Int, msg: String) = JSONObject().put("ret", ret).put("msg", msg)
    private fun inRange(year: Int) = year in -7000..1948

    private fun login(req: JSONObject): JSONObject {
        if (req.optString("type") != "anonymous") return fail(1, "unknown login type")
        val year = req.optInt("year", 0)
        val uid = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = year
        return ok(JSONObject().put("uid", uid).put("token", token))
    }

    private fun changeYear(token: String, req: JSONObject): JSONObject {
        val year = req.optString("year").toIntOrNull() ?: return fail(1, "year is not a number")
        if (!inRange(year)) return fail(2, "year out of range")
        if (sessions.containsKey(token)) sessions[token] = year
        val label = if (year == 0) "公元元年" else if (year > 0) "$year 年" else "公元前 ${-year} 年"
        return ok(JSONObject().put("year", year).put("label", label).toString())
    }

    private fun announcement(token: String): JSONObject {
        val year = sessions[token] ?: return fail(3, "not logged in")
        for (i in 0 until annos.length()) {
            val a = annos.getJSONObject(i)
            if (year >= a.getInt("from") && year <= a.getInt("to")) return ok(JSONObject().put("text", a.getString("text")))
        }
        return ok(JSONObject().put("text", ""))
    }

    private fun search(req: JSONObject, withPlace: Boolean): JSONObject {
        val key = req.optString("key")
        val count = req.optInt("count", 5)
        val results = JSONArray()
        for (i in 0 until places.length()) {
            val p = places.getJSONObject(i)
            if (results.length() >= count) break
            if (key.isEmpty() || !p.getString("name").contains(key)) continue
            results.put(if (withPlace) p else JSONObject().put("name", p.getString("name")).put("type", p.getString("type")))
        }
        return ok(JSONObject().put("results", results))
    }

    private fun mapSearch(req: JSONObject): JSONObject {
        val key = req.optString("key")
        val from = req.optInt("from", 0).coerceAtLeast(0)
        val count = req.optInt("count", 20)
        val matches = (0 until maps.length()).map { it to maps.getJSONObject(it) }
            .filter { (_, m) -> m.getString("name").contains(key) || m.getString("site").contains(key) }
        val page = JSONArray()
        matches.drop(from).take(count).forEach { (n, m) ->
            // each map has its own image address, so that the app's duplicate check means the same map
            val image = "$baseUrl/images/$n/${m.getString("file")}"
            page.put(JSONObject().put("name", m.getString("name")).put("site", m.getString("site"))
                .put("detailUrl", "$baseUrl/maps/${m.getString("file")}")
                .put("thumbUrl", image).put("imageUrl", image)
                .put("width", m.getInt("width")).put("height", m.getInt("height")))
        }
        return ok(JSONObject().put("results", page).put("total", matches.size)
            .put("hasMore", from + page.length() < matches.size))
    }

    private fun records() = today.getJSONArray("records").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Today's records; on a day with none, those of the nearest day of the year that has some. */
    private fun todayList(date: LocalDate): JSONObject {
        val all = records()
        fun distance(r: JSONObject): Int {
            val d = abs(LocalDate.of(2024, r.getInt("month"), r.getInt("day")).dayOfYear - date.withYear(2024).dayOfYear)
            return minOf(d, 366 - d)
        }
        val nearest = all.minOf { distance(it) }
        val picked = all.filter { distance(it) == nearest }.sortedBy { it.getInt("year") }
        val events = JSONArray()
        picked.groupBy { it.getInt("year") }.forEach { (year, rs) ->
            val books = JSONArray()
            rs.groupBy { it.getString("bookName") }.forEach { (book, list) ->
                books.put(JSONObject().put("bookName", book).put("records", JSONArray(list.map { r ->
                    JSONObject().put("id", r.getString("id")).put("sentence", r.getString("sentence"))
                        .put("eraDay", r.getString("eraName") + cn(r.getInt("eraYear")) + "年" + cn(r.getInt("eraMonth")) + "月" + cn(r.getInt("eraDay")) + "日")
                        .put("chapter", r.getString("chapter")).put("dynasty", r.getString("dynasty"))
                        .put("emperorName", r.getString("emperorName")).put("eraName", r.getString("eraName"))
                        .put("eraMonth", cn(r.getInt("eraMonth")) + "月").put("eraYear", cn(r.getInt("eraYear")) + "年")
                        .put("isLeapMonth", r.getInt("isLeapMonth"))
                })))
            }
            val first = rs.first()
            events.put(JSONObject().put("date", "${year}年${first.getInt("month")}月${first.getInt("day")}日")
                .put("summary", JSONObject().put("totalRecords", rs.size).put("totalBooks", books.length())
                    .put("description", rs.joinToString("；") { it.getString("sentence") }.take(60)))
                .put("books", books))
        }
        val years = picked.map { it.getInt("year") }
        val lunar = ChineseCalendar(Date.from(date.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()))
        val todos = today.getJSONArray("todos")
        val avoids = today.getJSONArray("avoids")
        val doy = date.dayOfYear
        val info = JSONObject()
            .put("gregorian", "${date.year}年${date.monthValue}月${date.dayOfMonth}日")
            .put("lunar", (if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else "") +
                cn(lunar.get(ChineseCalendar.MONTH) + 1) + "月" + cn(lunar.get(ChineseCalendar.DAY_OF_MONTH)) + "日")
            .put("dayOfWeek", "星期" + "一二三四五六日"[date.dayOfWeek.value - 1])
            .put("term", JSONObject.NULL)
            .put("todos", JSONArray(listOf(todos.getString(doy % todos.length()), todos.getString((doy + 1) % todos.length()))))
            .put("avoids", JSONArray(listOf(avoids.getString(doy % avoids.length()))))
        return ok(JSONObject().put("today", info).put("events", events).put("statistics", JSONObject()
            .put("totalRecords", picked.size).put("yearSpan", years.max() - years.min())
            .put("booksCount", picked.map { it.getString("bookName") }.distinct().size)))
    }

    private fun byId(id: String, answer: (JSONObject) -> JSONObject): JSONObject =
        records().firstOrNull { it.getString("id") == id }?.let { ok(answer(it)) } ?: fail(4, "no record $id")

    private fun detail(r: JSONObject) = JSONObject().put("id", r.getString("id")).put("bookName", r.getString("bookName"))
        .put("chapter", r.getString("chapter")).put("sentence", r.getString("sentence")).put("dynasty", r.getString("dynasty"))
        .put("emperorName", r.getString("emperorName")).put("reignTitle", r.getString("reignTitle"))
        .put("eraName", r.getString("eraName")).put("eraYear", r.getInt("eraYear")).put("eraMonth", r.getInt("eraMonth"))
        .put("eraDay", r.getInt("eraDay")).put("isLeapMonth", r.getInt("isLeapMonth")).put("ganzhiYear", ganzhi(r.getInt("year")))
        .put("ganzhiDay", r.getString("ganzhiDay")).put("zodiac", "鼠牛虎兔龙蛇马羊猴鸡狗猪"[Math.floorMod(r.getInt("year") - 4, 12)].toString())
        .put("year", r.getInt("year")).put("month", r.getInt("month")).put("day", r.getInt("day"))

    private fun chapter(r: JSONObject) = JSONObject().put("content", r.getString("content"))
        .put("bookName", r.getString("bookName")).put("chapter", r.getString("chapter")).put("sentence", r.getString("sentence"))

    private fun ganzhi(year: Int): String {
        val y = if (year < 0) year + 1 else year // no year 0 in the traditional count
        return "甲乙丙丁戊己庚辛壬癸"[Math.floorMod(y - 4, 10)].toString() + "子丑寅卯辰巳午未申酉戌亥"[Math.floorMod(y - 4, 12)]
    }

    private fun cn(n: Int): String {
        val digits = "〇一二三四五六七八九"
        return when {
            n < 10 -> digits[n].toString()
            n < 20 -> "十" + (if (n % 10 == 0) "" else digits[n % 10].toString())
            else -> digits[n / 10].toString() + "十" + (if (n % 10 == 0) "" else digits[n % 10].toString())
        }
    }
}

/** Starts the stand-in alone: the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Server stand-in on ${server.baseUrl}, public key ${server.publicKeyHex}")
    Thread.currentThread().join()
}
