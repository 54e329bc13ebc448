// Stand-in for the app's PHP server (amilia_api.php, child_life_mobile_api.php, amilia_media_api.php,
// gpt-api/child_tracker_advice.php, /fbp/storage/themes/ and the stored media), for local development only.
package amilia.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .serializeNulls().disableHtmlEscaping().create()

class HttpFail(val code: Int, msg: String, val extra: Map<String, Any?> = emptyMap()) : Exception(msg)

class Req(val ex: HttpExchange) {
    val query = parseForm(ex.requestURI.rawQuery)
    val action = query["action"].orEmpty()
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    fun json(): JsonObject = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    fun form() = parseForm(String(body, Charsets.UTF_8))
    fun post() = apply { if (ex.requestMethod != "POST") throw HttpFail(405, "Използвайте POST") }
}

fun parseForm(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val (k, v) = (it.split('=', limit = 2) + "").take(2)
    URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
}

fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

fun sendJson(ex: HttpExchange, code: Int, body: Any?) =
    send(ex, code, gson.toJson(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

class Server(private val store: Store, private val dir: File, port: Int) {
    private val base = "http://127.0.0.1:$port"

    fun handle(ex: HttpExchange) {
        try {
            val r = Req(ex)
            val path = ex.requestURI.path
            val answer: Any? = when {
                path == "/amilia_api.php" -> api(r)
                path == "/child_life_mobile_api.php" -> lifeApi(r)
                path == "/amilia_media_api.php" -> mediaApi(r)
                path == "/gpt-api/child_tracker_advice.php" -> r.post().json().let { advice(store, subject(session(r), it.num("subject_id")), it) }
                path.startsWith("/fbp/storage/themes/") -> return theme(ex, path.substringAfterLast('/'))
                path.startsWith("/media/") -> {
                    val p = store.photos[path.removePrefix("/media/")] ?: throw HttpFail(404, "Няма такъв файл")
                    return send(ex, 200, p.bytes, p.mimeType)
                }
                else -> throw HttpFail(404, "Непознат адрес: $path")
            }
            sendJson(ex, 200, answer)
        } catch (f: HttpFail) {
            sendJson(ex, f.code, mapOf("ok" to false, "error" to f.message) + f.extra)
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, mapOf("ok" to false, "error" to "Вътрешна грешка: ${e.message}"))
        } finally {
            ex.close()
        }
    }

    private fun session(r: Req): Session = store.sessions[r.ex.requestHeaders.getFirst("Authorization").orEmpty().trim()
        .replace(Regex("^[Bb]earer\\s+"), "")] ?: throw HttpFail(401, "Невалидна или изтекла сесия")

    private fun subject(s: Session, id: Double?, extra: Map<String, Any?> = emptyMap()): Subject =
        s.user.subjects.firstOrNull { it.id == id?.toLong() } ?: throw HttpFail(200, "Детето не е намерено в този профил", extra)

    private fun api(r: Req): Any? {
        if (r.action != "bootstrap") r.post()
        if (r.action == "login") {
            val b = r.json()
            val user = store.login(b.str("email").orEmpty(), b.str("password").orEmpty())
                ?: return mapOf("ok" to false, "error" to "Грешен имейл или парола")
            val s = Session(store.newToken(), user, b.str("device_id") ?: "unknown", b.str("device_label"), user.subjects.first())
            store.sessions[s.token] = s
            return store.bootstrap(s)
        }
        val s = session(r)
        val b = r.json()
        (b.str("device_id") ?: r.query["device_id"])?.takeIf { it.isNotBlank() }?.let { s.deviceId = it }
        val sid = b.num("subject_id")
        val fail = mapOf("subject_id" to sid?.toLong(), "cursor" to store.cursor(), "acks" to listOf<Any>(), "changes" to store.changes(-1, 0))
        return when (r.action) {
            "bootstrap" -> store.bootstrap(s)
            "select_subject" -> { s.selected = subject(s, sid); store.bootstrap(s) }
            "logout" -> { store.sessions.remove(s.token); mapOf("ok" to true) }
            "sync_push" -> mapOf("ok" to true, "subject_id" to sid?.toLong(),
                "acks" to store.push(subject(s, sid, fail).id, b.arr("ops")), "cursor" to store.cursor())
            "sync_pull" -> mapOf("ok" to true, "subject_id" to sid?.toLong(), "changes" to
                store.changes(subject(s, sid, fail).id, b.str("since")?.trim()?.toLongOrNull() ?: 0L), "cursor" to store.cursor())
            else -> throw HttpFail(404, "Непознато действие: ${r.action}")
        }
    }

    private fun lifeApi(r: Req): Any? {
        val s = session(r)
        val list = r.action == "list"
        val b = if (list) JsonObject() else r.post().json()
        val module = r.query["module"] ?: b.str("module").orEmpty()
        val head = mapOf("module" to module, "action" to r.action)
        if (module !in MODULES) throw HttpFail(200, "Непознат модул: $module", head)
        val sid = subject(s, (if (list) r.query["subject_id"]?.toDoubleOrNull() else b.num("subject_id")), head).id
        val mine = store.records.filter { it.subjectId == sid && it.module == module }
        val out = mapOf("ok" to true, "subject_id" to sid) + head
        fun find() = b.num("id")?.toLong().let { id -> mine.firstOrNull { it.id == id } }
            ?: throw HttpFail(200, "Записът не е намерен", out - "ok")
        return when (r.action) {
            "list" -> out - "action" + ("records" to mine.sortedWith(compareByDescending<Record> { it.startsAt }.thenByDescending { it.id })
                .take(r.query["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 120))
            "create" -> out + ("record" to Record(store.newId(), sid, module, b.str("note_text"), b.str("starts_at") ?: now(),
                mapOf("source_screen" to module), now()).also { store.records += it })
            "update" -> out + ("record" to find().apply {
                noteText = b.str("note_text") ?: noteText; startsAt = b.str("starts_at") ?: startsAt; updatedAt = now() })
            "delete" -> out + ("record" to find().also { store.records.remove(it) })
            else -> throw HttpFail(404, "Непознато действие: ${r.action}")
        }
    }

    private fun item(p: Photo) = mapOf("rel_path" to p.relPath, "url" to "$base/media/${p.relPath}", "mime_type" to p.mimeType)

    private fun mediaApi(r: Req): Any? {
        val s = session(r)
        if (r.action == "list") {
            val sid = subject(s, r.query["subject_id"]?.toDoubleOrNull()).id
            val scope = if (r.query["scope"] == "candidates") "candidates" else "tagged"
            val all = store.photos.values.reversed()
            val tagged = all.filter { sid in it.tags }
            val candidates = all.filter { sid !in it.tags }
            val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 80
            return mapOf("ok" to true, "subject_id" to sid, "scope" to scope, "tagged_count" to tagged.size,
                "candidate_count" to candidates.size, "can_tag" to true,
                "items" to (if (scope == "tagged") tagged else candidates).take(limit).map(::item))
        }
        r.post()
        if (r.action == "upload") {
            val parts = parseMultipart(r.body, r.ex.requestHeaders.getFirst("Content-Type").orEmpty())
            val sid = subject(s, parts.firstOrNull { it.name == "subject_id" }?.text()?.trim()?.toDoubleOrNull()).id
            val file = parts.firstOrNull { it.name == "file" && it.filename != null } ?: parts.firstOrNull { it.filename != null }
                ?: throw HttpFail(200, "Липсва файл (част \"file\")")
            val ext = file.filename!!.substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
            val mime = file.contentType?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
                ?: mimeOf(ext) ?: throw HttpFail(200, "Поддържат се само снимки и видео")
            val rel = "uploads/s$sid/${UUID.randomUUID().toString().replace("-", "").take(12)}.${ext ?: mime.substringAfter('/')}"
            val photo = Photo(rel, mime, file.data, mutableSetOf(sid)).also { store.photos[rel] = it }
            return mapOf("ok" to true, "subject_id" to sid, "scope" to "tagged", "item" to item(photo))
        }
        if (r.action != "tag" && r.action != "untag") throw HttpFail(404, "Непознато действие: ${r.action}")
        val f = r.form()
        val sid = subject(s, f["subject_id"]?.toDoubleOrNull()).id
        val photo = store.photos[f["rel_path"].orEmpty()] ?: throw HttpFail(200, "Няма снимка ${f["rel_path"]}")
        if (r.action == "tag") photo.tags += sid else photo.tags -= sid
        return mapOf("ok" to true, "subject_id" to sid, "action" to r.action)
    }

    private fun mimeOf(ext: String?) = when (ext) { "png", "webp", "gif" -> "image/$ext"; "jpg", "jpeg" -> "image/jpeg"; "mp4" -> "video/mp4"; else -> null }

    private fun theme(ex: HttpExchange, name: String) {
        val f = File(dir, "themes/$name")
        if (!name.matches(Regex("[A-Za-z0-9_-]+\\.json")) || !f.isFile) throw HttpFail(404, "Няма такава тема: $name")
        send(ex, 200, f.readBytes(), "application/json; charset=utf-8")
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("amilia.port")?.toIntOrNull() ?: 18080
    val dir = File(System.getProperty("amilia.stubs.dir") ?: if (File("stubs/seed.json").isFile) "stubs" else ".")
    val server = Server(Store(dir), dir, port)
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    http.createContext("/") { ex -> synchronized(server) { server.handle(ex) } }
    http.start()
    println("Amilia server stand-in on http://127.0.0.1:$port/ (data from ${dir.absoluteFile}/seed.json)")
    Thread.currentThread().join()
}
