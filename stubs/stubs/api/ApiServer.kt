// Stand-in for the shop's API server (POST /api.web.php): answers from api-server/data.json, keeps state in memory.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import org.json.JSONObject

/** What the server remembers for one app. */
class AppState(
    /** Name of the theme get_theme answers (a key of themes.json). */
    var theme: String
) {
    /** device_id -> marketing_agree ("Y"/"N"). */
    val pushAgree = mutableMapOf<String, String>()
    /** token -> member_id ("" until matched). */
    val tokens = mutableMapOf<String, String>()
    /** member_id -> login_stat ("Y"/"N"). */
    val loginStat = mutableMapOf<String, String>()
    /** page -> set_statistic count. */
    val statistics = mutableMapOf<String, Int>()
    /** idx -> enter_cnt count. */
    val enterCounts = mutableMapOf<String, Int>()
    /** The fields of every push_one (test push) request. */
    val pushes = mutableListOf<Map<String, String>>()
}

/**
 * Serves POST /api.web.php (form fields -> JSON answer), GET /files/<name> from the files folder
 * beside [dataFile], and a tiny HTML page for any other GET. "{host}" in an answer becomes [url].
 */
class ApiServer(private val dataFile: File = File("stubs/api-server/data.json"), port: Int = 0) {
    private val dir = dataFile.absoluteFile.parentFile
    private val apps = JSONObject(dataFile.readText()).getJSONObject("apps")
    private val states = apps.keys().asSequence().associateWith { AppState(apps.getJSONObject(it).optString("theme")) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every POST's fields, in order. */
    val requests = mutableListOf<Map<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
    }

    fun start(): ApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    fun state(appKey: String = "demo-shop-key"): AppState = states.getValue(appKey)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST" && path == "/api.web.php") {
            val params = parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val body = answer(params).toString().replace("{host}", url)
            send(ex, 200, "application/json; charset=utf-8", body.toByteArray())
        } else if (path.startsWith("/files/")) {
            val file = File(dir, "files/" + path.removePrefix("/files/"))
            if (file.isFile) {
                send(ex, 200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
            } else {
                send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } else {
            val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Demo shop</title></head>" +
                "<body><h1>Demo shop</h1><p>$path</p></body></html>"
            send(ex, 200, "text/html; charset=utf-8", html.toByteArray())
        }
    }

    @Synchronized
    private fun answer(fields: Map<String, String>): JSONObject {
        requests.add(fields)
        // push_one sends no app_key: the app is found by its account_id.
        val key = fields["app_key"] ?: apps.keys().asSequence().firstOrNull {
            apps.getJSONObject(it).getJSONObject("check_apikey").optString("account_id") == fields["account_id"]
        }
        val app = key?.let { apps.optJSONObject(it) } ?: return error(9993, "등록되지 않은 앱입니다.")
        val appState = states.getValue(key)
        val res = JSONObject().put("error_code", 0)
        when (fields["mode"]) {
            "check_apikey" -> merge(res, app.getJSONObject("check_apikey"))
            "get_intro_v2" -> merge(res, app.getJSONObject("intro"))
            "get_theme" -> themes().optJSONObject(appState.theme)?.let { merge(res, it) }
            "get_marketing_msg" -> app.optJSONObject("marketing")?.let { res.put("marketing", it) }
            "get_push_agree_tot" -> res.put("result", appState.pushAgree[fields["device_id"]] ?: "N")
            "set_push_agree_tot" -> {
                appState.pushAgree[fields["device_id"].orEmpty()] = fields["marketing_agree"].orEmpty()
                res.put("result", fields["marketing_agree"].orEmpty())
            }
            "add_token" -> appState.tokens.getOrPut(fields["token"].orEmpty()) { "" }
            "matching" -> appState.tokens[fields["token"].orEmpty()] = fields["member_id"].orEmpty()
            "set_login_stat" -> appState.loginStat[fields["member_id"].orEmpty()] = fields["login_stat"].orEmpty()
            "set_statistic" -> appState.statistics.merge(fields["page"].orEmpty(), 1, Int::plus)
            "enter_cnt" -> appState.enterCounts.merge(fields["idx"].orEmpty(), 1, Int::plus)
            "push_one" -> appState.pushes.add(fields)
            else -> return error(9000, "지원하지 않는 요청입니다.")
        }
        return res
    }

    /** themes.json beside data.json, read on each request: theme name -> get_theme answer. */
    private fun themes(): JSONObject =
        File(dir, "themes.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    private fun merge(to: JSONObject, from: JSONObject) {
        for (k in from.keys()) to.put(k, from.get(k))
    }

    private fun error(code: Int, msg: String) = JSONObject().put("error_code", code).put("error_msg", msg)

    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2) + ""
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv[1], "UTF-8")
        }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}

/** Runs the server on port 18089 (or args[0]) until the process is killed. */
fun main(args: Array<String>) {
    val server = ApiServer(port = args.firstOrNull()?.toInt() ?: 18089).start()
    println("API server at ${server.url}")
}
