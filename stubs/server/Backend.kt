/*
 * STAND-IN (tests and local runs only; not part of the app). Replaces the app's own backend
 * server: the routes the app calls, kept in memory. Paths below are relative to
 * StandInServer.baseUrl (…/api). Auth: `Authorization: Bearer <token>`. Errors:
 * `{"error": code, "message": Turkish text}` ("not_found" for unknown referenced records).
 *
 * Shapes the app's tree does not fix, chosen plainly here:
 *  - Session (login, verify-email): {token, user{id, displayName, email, avatarUrl}}.
 *    Register: {needsVerification: true}. Calls whose answer the app ignores: {ok: true}.
 *  - User: {id, displayName, avatarUrl, relation: friend|none|incoming|requested}.
 *    GET /friends → {items} (friends and pending requests); GET /users/search?q= → {items}.
 *    POST /friends/request|accept|remove {userId} → the user.
 *  - Post: {id, kind, caption, visibility, blur, refId, ref{title, note, lat, lng, track[[lat,lng]…],
 *    distance, gain}|null, author{user}, createdAt, commentCount, mine}. blur rounds positions to 0.01°.
 *    GET /feed?explore=0|1&cursor=&limit= → {items, nextCursor} (explore: public posts; else own
 *    and friends' posts visible to the reader). GET /posts/{id}; DELETE /posts/{id}.
 *  - Comment: {id, postId, body, author{user}, createdAt, mine}. GET /posts/{id}/comments → {items}.
 *  - Notification: {id, type, title, body, read, createdAt, data{postId?, userId?, eventId?,
 *    feedbackId?}}. GET /notifications[?unread=1] → {items, unread}; POST /notifications/read
 *    {ids?} (all when absent) → {unread}.
 *  - Event: {id, title, status, mine, owner{user}, startAt, estimatedMs, route{uuid, name,
 *    distance, gain}|null, items[], invitees[users], createdAt}. POST /events {id? (update),
 *    title, startAt?, routeId? (route uuid, must be synced), estimatedMs?, status?, items?};
 *    GET /events → {items}; GET /events/{id}.
 *  - Live: POST /live/start {minutes} → {active, expiresAt}; share-link → {token, url, expiresAt,
 *    createdAt, revoked}; GET /live/links → {items}; GET /live/view/{token} (no auth) → {displayName,
 *    active, expiresAt, position}. A ping is active while sharing or a safety check-in runs.
 *  - Safety: GET /contacts → [contacts]; POST /safety/start {minutes, contactIds} → safety
 *    {id, status, dueAt, contactIds, active}; GET /safety. status 0 running, 1 overdue (ask the
 *    user), 2 overdue by 30 min (contacts "mailed").
 *  - Sync: POST /sync/push {changes: [{entity, uuid, op: upsert|delete, changedAt, ikey, data}]}
 *    → {results: [{entity, uuid, status: applied|stale|duplicate}]}; the newer changedAt
 *    wins, a repeated ikey is not applied twice. `data` is the portable shape (PMarker, PRoute…).
 *    GET /sync/pull?since=<cursor>&limit= → {changes: [{entity, uuid, op, changedAt, data}],
 *    cursor, more}. POST /sync/media {name, data: base64} → {name, size}; GET /sync/media/{name}
 *    → the bytes.
 *  - Avatars: GET /avatars/{userId}.jpg (no auth), linked as avatarUrl "…?v=<version>".
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class Backend(private val origin: String) {
    private class User(
        val id: String, var email: String, var passHash: String, var displayName: String,
        var verified: Boolean, val createdAt: Long,
    ) { var avatar: ByteArray? = null; var avatarVer = 0 }
    private class Code(val code: String, val purpose: String, val at: Long)
    private class Post(
        val id: String, val seq: Long, val authorId: String, val kind: String, val caption: String,
        val visibility: Int, val blur: Boolean, val audience: Set<String>, val refId: String?,
        val snap: JSONObject, val createdAt: Long,
    )
    private class Comment(val id: String, val postId: String, val authorId: String, val body: String, val createdAt: Long)
    private class Note(
        val id: String, val userId: String, val type: String, val title: String, val body: String?,
        val data: JSONObject, val createdAt: Long,
    ) { var read = false }
    private class Event(val id: String, val ownerId: String, val createdAt: Long) {
        var title = ""; var status = 0; var startAt: Long? = null; var estimatedMs: Long? = null
        var route: JSONObject? = null; var items = JSONArray(); val invitees = LinkedHashSet<String>()
    }
    private class Link(val token: String, val userId: String, val createdAt: Long, val expiresAt: Long) { var revoked = false }
    private class Contact(val id: String, val userId: String, val name: String, val email: String, val phone: String)
    private class Safety(val id: String, val userId: String, var dueAt: Long, val contactIds: List<String>) {
        var active = true; var alerted = false
    }
    private class Rec(val entity: String, val uuid: String, val op: String, val changedAt: Long, val data: Any, val seq: Long)
    private class Feedback(
        val id: String, val userId: String, val kind: String, val message: String,
        val context: JSONObject, val createdAt: Long,
    ) { var status = 0; var reply: String? = null }

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val codes = HashMap<String, Code>()
    private val mailed = HashMap<String, String>()
    private val friends = HashSet<Pair<String, String>>()   // both directions stored
    private val requests = LinkedHashSet<Pair<String, String>>() // from → to
    private val posts = ArrayList<Post>()
    private val comments = ArrayList<Comment>()
    private val notes = ArrayList<Note>()
    private val events = ArrayList<Event>()
    private val liveUntil = HashMap<String, Long>()
    private val positions = HashMap<String, JSONObject>()
    private val links = ArrayList<Link>()
    private val contacts = ArrayList<Contact>()
    private val safeties = ArrayList<Safety>()
    private val records = HashMap<String, LinkedHashMap<String, Rec>>()
    private val ikeys = HashMap<String, HashSet<String>>()
    private val media = HashMap<Pair<String, String>, ByteArray>()
    private val feedback = ArrayList<Feedback>()
    /** Crash reports received at /client/crash, each with `userId` and `receivedAt` added. */
    val crashes = ArrayList<JSONObject>()
    private var seq = 0L
    private val random = SecureRandom()

    @Synchronized fun mailedCode(email: String): String? = mailed[email.trim().lowercase()]

    /** What the team would do from its panel: answer a feedback item (status 2), notifying its sender. */
    @Synchronized fun replyFeedback(id: String, reply: String) {
        val f = feedback.first { it.id == id }
        f.reply = reply; f.status = 2
        notify(f.userId, "feedback_reply", "Geri bildirimine cevap geldi", reply, JSONObject().put("feedbackId", f.id))
    }

    @Synchronized fun handle(r: Req, p: String): Reply {
        r.match("POST", p, "/auth/register")?.let { return register(r.body) }
        r.match("POST", p, "/auth/login")?.let { return login(r.body) }
        r.match("POST", p, "/auth/verify-email")?.let { return verifyEmail(r.body) }
        r.match("POST", p, "/auth/resend-code")?.let {
            users.values.firstOrNull { it.email == email(r.body) && !it.verified }?.let { mail(it.email, "verify") }
            return ok()
        }
        r.match("POST", p, "/auth/password/forgot")?.let {
            users.values.firstOrNull { it.email == email(r.body) }?.let { mail(it.email, "reset") }
            return ok()
        }
        r.match("POST", p, "/auth/password/reset")?.let { return resetPassword(r.body) }
        r.match("GET", p, "/avatars/{}")?.let { (file) ->
            val u = users[file.removeSuffix(".jpg")]?.takeIf { it.avatar != null } ?: throw notFound()
            return Reply(200, "image/jpeg", u.avatar!!)
        }
        r.match("GET", p, "/live/view/{}")?.let { (token) -> return liveView(token) }

        val token = r.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val me = sessions[token]?.let { users[it] }
            ?: throw Fail(401, "unauthorized", "Oturumun sona erdi, yeniden giriş yap.")
        val b by lazy { r.body }

        r.match("POST", p, "/auth/logout")?.let { sessions.remove(token); return ok() }
        r.match("GET", p, "/me")?.let { return json(meJson(me)) }
        r.match("PATCH", p, "/me")?.let {
            if (b.has("displayName")) me.displayName = name(b.optString("displayName"))
            return json(meJson(me))
        }
        r.match("POST", p, "/me/avatar")?.let {
            me.avatar = try { Base64.getDecoder().decode(b.optString("image")) } catch (e: IllegalArgumentException) { null }
                ?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "invalid", "Resim okunamadı.")
            me.avatarVer++
            return json(meJson(me))
        }
        r.match("POST", p, "/me/delete")?.let {
            if (hash(b.optString("password")) != me.passHash) throw Fail(403, "wrong_password", "Şifre yanlış.")
            deleteUser(me.id)
            return ok()
        }
        r.match("POST", p, "/feedback")?.let { return json(feedbackJson(addFeedback(me, b))) }
        r.match("GET", p, "/feedback")?.let {
            return items(feedback.filter { it.userId == me.id }.sortedByDescending { it.createdAt }.map(::feedbackJson))
        }
        r.match("POST", p, "/client/crash")?.let {
            crashes += JSONObject(b.toString()).put("userId", me.id).put("receivedAt", now())
            return ok()
        }

        // Friends
        r.match("GET", p, "/friends")?.let {
            return items(users.values.filter { it.id != me.id && relation(me.id, it.id) != "none" }
                .sortedBy { it.displayName.lowercase() }.map { userJson(it, me.id) })
        }
        r.match("GET", p, "/users/search")?.let {
            val q = (r.query["q"] ?: "").trim().lowercase()
            if (q.length < 2) return items(emptyList())
            return items(users.values.filter {
                it.id != me.id && it.verified && (it.displayName.lowercase().contains(q) || it.email == q)
            }.take(20).map { userJson(it, me.id) })
        }
        r.match("POST", p, "/friends/{}")?.let { (action) -> return json(friendAction(me, action, b.optString("userId"))) }

        // Posts, feed, comments
        r.match("POST", p, "/posts")?.let { return json(postJson(addPost(me, b), me.id)) }
        r.match("GET", p, "/feed")?.let { return feed(me, r.query) }
        r.match("GET", p, "/posts/{}")?.let { (id) -> return json(postJson(visiblePost(me, id), me.id)) }
        r.match("DELETE", p, "/posts/{}")?.let { (id) ->
            val post = visiblePost(me, id)
            if (post.authorId != me.id) throw forbidden()
            posts.remove(post); comments.removeAll { it.postId == id }
            return ok()
        }
        r.match("GET", p, "/posts/{}/comments")?.let { (id) -> return commentList(visiblePost(me, id), me.id) }
        r.match("POST", p, "/posts/{}/comments")?.let { (id) ->
            val post = visiblePost(me, id)
            val text = b.optString("body").trim()
            if (text.isEmpty()) throw Fail(400, "invalid", "Yorum boş olamaz.")
            comments += Comment(newId(), id, me.id, text.take(2000), now())
            if (post.authorId != me.id) notify(post.authorId, "comment", "Yeni yorum", "${me.displayName}: $text", JSONObject().put("postId", id))
            return commentList(post, me.id)
        }
        r.match("DELETE", p, "/comments/{}")?.let { (id) ->
            val c = comments.firstOrNull { it.id == id } ?: throw notFound()
            val post = posts.first { it.id == c.postId }
            if (c.authorId != me.id && post.authorId != me.id) throw forbidden()
            comments.remove(c)
            return ok()
        }

        // Notifications
        r.match("GET", p, "/notifications")?.let {
            val mine = notes.filter { it.userId == me.id && (r.query["unread"] != "1" || !it.read) }.sortedByDescending { it.createdAt }
            return json(JSONObject().put("items", JSONArray(mine.take(100).map(::noteJson))).put("unread", unread(me.id)))
        }
        r.match("POST", p, "/notifications/read")?.let {
            val ids = b.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
            notes.filter { it.userId == me.id && (ids == null || it.id in ids) }.forEach { it.read = true }
            return json(JSONObject().put("unread", unread(me.id)))
        }

        // Events
        r.match("POST", p, "/events")?.let { return json(eventJson(saveEvent(me, b), me.id)) }
        r.match("GET", p, "/events")?.let {
            return items(events.filter { it.ownerId == me.id || me.id in it.invitees }
                .sortedWith(compareBy({ it.startAt ?: Long.MAX_VALUE }, { it.createdAt })).map { eventJson(it, me.id) })
        }
        r.match("GET", p, "/events/{}")?.let { (id) -> return json(eventJson(visibleEvent(me, id), me.id)) }
        r.match("DELETE", p, "/events/{}")?.let { (id) ->
            val ev = visibleEvent(me, id)
            if (ev.ownerId != me.id) throw forbidden()
            events.remove(ev)
            return ok()
        }
        r.match("POST", p, "/events/{}/invite")?.let { (id) ->
            val ev = visibleEvent(me, id)
            if (ev.ownerId != me.id) throw forbidden()
            val ids = b.optJSONArray("userIds") ?: JSONArray()
            for (i in 0 until ids.length()) {
                val u = users[ids.optString(i)] ?: throw notFound()
                if (u.id != me.id && ev.invitees.add(u.id))
                    notify(u.id, "event_invite", "Etkinlik daveti", "${me.displayName} seni “${ev.title}” etkinliğine davet etti.", JSONObject().put("eventId", ev.id))
            }
            return json(eventJson(ev, me.id))
        }

        // Live sharing
        r.match("POST", p, "/live/start")?.let {
            liveUntil[me.id] = now() + minutes(b) * 60_000L
            return json(JSONObject().put("active", true).put("expiresAt", liveUntil[me.id]))
        }
        r.match("POST", p, "/live/share-link")?.let {
            val link = Link(token(), me.id, now(), now() + minutes(b) * 60_000L)
            links += link
            liveUntil[me.id] = maxOf(liveUntil[me.id] ?: 0L, link.expiresAt)
            return json(linkJson(link))
        }
        r.match("GET", p, "/live/links")?.let { return linkList(me.id) }
        r.match("POST", p, "/live/links/revoke")?.let {
            val link = links.firstOrNull { it.userId == me.id && it.token == b.optString("token") } ?: throw notFound()
            link.revoked = true
            return linkList(me.id)
        }
        r.match("POST", p, "/live/stop")?.let {
            liveUntil.remove(me.id)
            links.filter { it.userId == me.id }.forEach { it.revoked = true }
            return json(JSONObject().put("active", false))
        }
        r.match("POST", p, "/live/ping")?.let { return ping(me, b) }

        // Safety ("Beni merak et")
        r.match("GET", p, "/contacts")?.let { return contactList(me.id) }
        r.match("POST", p, "/contacts")?.let {
            val name = b.optString("name").trim()
            val email = email(b)
            val phone = b.optString("phone").trim()
            if (name.isEmpty()) throw Fail(400, "invalid", "Kişinin adını yaz.")
            if (email.isEmpty() && phone.isEmpty()) throw Fail(400, "invalid", "E-posta ya da telefon gerekli.")
            contacts += Contact(newId(), me.id, name, email, phone)
            return contactList(me.id)
        }
        r.match("DELETE", p, "/contacts/{}")?.let { (id) ->
            if (!contacts.removeAll { it.userId == me.id && it.id == id }) throw notFound()
            return ok()
        }
        r.match("POST", p, "/safety/start")?.let {
            val ids = b.optJSONArray("contactIds")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            if (ids.isEmpty()) throw Fail(400, "invalid", "En az bir kişi seç.")
            if (ids.any { id -> contacts.none { it.userId == me.id && it.id == id } }) throw notFound()
            safeties.filter { it.userId == me.id }.forEach { it.active = false }
            val s = Safety(newId(), me.id, now() + minutes(b) * 60_000L, ids)
            safeties += s
            return json(safetyJson(s))
        }
        r.match("GET", p, "/safety")?.let {
            return json(activeSafety(me.id)?.let(::safetyJson) ?: JSONObject().put("active", false))
        }
        r.match("POST", p, "/safety/checkin")?.let {
            activeSafety(me.id)?.active = false
            return json(JSONObject().put("active", false))
        }
        r.match("POST", p, "/safety/extend")?.let {
            val s = activeSafety(me.id) ?: throw Fail(404, "not_found", "Açık bir “Beni merak et” yok.")
            s.dueAt = maxOf(s.dueAt, now()) + minutes(b) * 60_000L
            s.alerted = false
            return json(safetyJson(s))
        }

        // Sync
        r.match("POST", p, "/sync/push")?.let { return push(me.id, b) }
        r.match("GET", p, "/sync/pull")?.let {
            val since = r.query["since"]?.toLongOrNull() ?: 0L
            val limit = (r.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
            val all = recs(me.id).values.filter { it.seq > since }.sortedBy { it.seq }
            val page = all.take(limit)
            return json(JSONObject()
                .put("changes", JSONArray(page.map { recJson(it) }))
                .put("cursor", (page.lastOrNull()?.seq ?: since).toString())
                .put("more", all.size > page.size))
        }
        r.match("POST", p, "/sync/media")?.let {
            val name = b.optString("name")
            if (name.isBlank() || name.contains('/') || name.contains("..")) throw Fail(400, "invalid", "Geçersiz dosya adı.")
            val bytes = try { Base64.getDecoder().decode(b.optString("data")) } catch (e: IllegalArgumentException) {
                throw Fail(400, "invalid", "Dosya okunamadı.")
            }
            media[me.id to name] = bytes
            return json(JSONObject().put("name", name).put("size", bytes.size))
        }
        r.match("GET", p, "/sync/media/{}")?.let { (name) ->
            return Reply(200, "application/octet-stream", media[me.id to name] ?: throw notFound())
        }
        throw Fail(404, "not_found", "Böyle bir adres yok.")
    }

    // --- Accounts ---

    private fun register(b: JSONObject): Reply {
        val email = email(b)
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Fail(400, "invalid_email", "Geçerli bir e-posta adresi yaz.")
        val pass = password(b)
        val name = name(b.optString("displayName"))
        if (!b.optBoolean("consent")) throw Fail(400, "consent_required", "Devam etmek için koşulları kabul etmelisin.")
        val old = users.values.firstOrNull { it.email == email }
        if (old != null && old.verified) throw Fail(409, "email_taken", "Bu e-posta ile zaten bir hesap var.")
        if (old != null) { old.passHash = hash(pass); old.displayName = name }
        else User(newId(), email, hash(pass), name, false, now()).let { users[it.id] = it }
        mail(email, "verify")
        return json(JSONObject().put("needsVerification", true))
    }

    private fun login(b: JSONObject): Reply {
        val u = users.values.firstOrNull { it.email == email(b) && it.passHash == hash(b.optString("password")) }
            ?: throw Fail(401, "invalid_credentials", "E-posta ya da şifre yanlış.")
        if (!u.verified) throw Fail(403, "email_not_verified", "Önce e-postana gelen kodla hesabını doğrula.")
        return session(u)
    }

    private fun verifyEmail(b: JSONObject): Reply {
        val u = users.values.firstOrNull { it.email == email(b) && !it.verified }
        if (u == null || !takeCode(u.email, "verify", b.optString("code"))) throw badCode()
        u.verified = true
        return session(u)
    }

    private fun resetPassword(b: JSONObject): Reply {
        val u = users.values.firstOrNull { it.email == email(b) }
        val pass = password(b)
        if (u == null || !takeCode(u.email, "reset", b.optString("code"))) throw badCode()
        u.passHash = hash(pass); u.verified = true
        sessions.values.removeAll { it == u.id }
        return ok()
    }

    private fun session(u: User): Reply {
        val t = token()
        sessions[t] = u.id
        return json(JSONObject().put("token", t).put("user", meJson(u)))
    }

    /** "Sends" a fresh 6-digit code: printed as the mail would read, and kept for [mailedCode]. */
    private fun mail(email: String, purpose: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, purpose, now())
        mailed[email] = code
        val what = if (purpose == "verify") "E-posta doğrulama" else "Şifre sıfırlama"
        println("[stand-in mail] To: $email — Doğa Günlüğü $what kodun: $code")
    }

    private fun takeCode(email: String, purpose: String, code: String): Boolean {
        val c = codes[email] ?: return false
        if (c.purpose != purpose || c.code != code.trim() || now() - c.at > 30 * 60_000L) return false
        codes.remove(email)
        return true
    }

    private fun deleteUser(id: String) {
        users.remove(id)
        sessions.values.removeAll { it == id }
        friends.removeAll { it.first == id || it.second == id }
        requests.removeAll { it.first == id || it.second == id }
        val gone = posts.filter { it.authorId == id }.map { it.id }.toSet()
        posts.removeAll { it.authorId == id }
        comments.removeAll { it.authorId == id || it.postId in gone }
        notes.removeAll { it.userId == id }
        events.removeAll { it.ownerId == id }
        events.forEach { it.invitees.remove(id) }
        liveUntil.remove(id); positions.remove(id)
        links.removeAll { it.userId == id }
        contacts.removeAll { it.userId == id }
        safeties.removeAll { it.userId == id }
        records.remove(id); ikeys.remove(id)
        media.keys.removeAll { it.first == id }
        feedback.removeAll { it.userId == id }
    }

    private fun meJson(u: User) = JSONObject().put("id", u.id).put("displayName", u.displayName)
        .put("email", u.email).put("avatarUrl", avatarUrl(u)).put("createdAt", u.createdAt)

    private fun avatarUrl(u: User): Any = if (u.avatar == null) JSONObject.NULL else "$origin/api/avatars/${u.id}.jpg?v=${u.avatarVer}"

    private fun userJson(u: User, viewer: String) = JSONObject().put("id", u.id).put("displayName", u.displayName)
        .put("avatarUrl", avatarUrl(u)).put("relation", relation(viewer, u.id))

    // --- Friends ---

    private fun relation(a: String, b: String) = when {
        (a to b) in friends -> "friend"
        (b to a) in requests -> "incoming"
        (a to b) in requests -> "requested"
        else -> "none"
    }

    private fun friendAction(me: User, action: String, id: String): JSONObject {
        val other = users[id]?.takeIf { it.id != me.id } ?: throw notFound()
        when (action) {
            "request" -> when (relation(me.id, id)) {
                "none" -> {
                    requests += me.id to id
                    notify(id, "friend_request", "Arkadaşlık isteği", "${me.displayName} seni arkadaş olarak eklemek istiyor.", JSONObject().put("userId", me.id))
                }
                "incoming" -> accept(me, other)
            }
            "accept" -> if (relation(me.id, id) == "incoming") accept(me, other) else throw notFound()
            "remove" -> {
                friends.remove(me.id to id); friends.remove(id to me.id)
                requests.remove(me.id to id); requests.remove(id to me.id)
            }
            else -> throw Fail(404, "not_found", "Böyle bir adres yok.")
        }
        return userJson(other, me.id)
    }

    private fun accept(me: User, other: User) {
        requests.remove(other.id to me.id); requests.remove(me.id to other.id)
        friends += me.id to other.id; friends += other.id to me.id
        notify(other.id, "friend_request_accepted", "İstek kabul edildi", "${me.displayName} arkadaşlık isteğini kabul etti.", JSONObject().put("userId", me.id))
    }

    // --- Posts ---

    private fun addPost(me: User, b: JSONObject): Post {
        val kind = b.optString("kind")
        val vis = b.optInt("visibility", 0)
        if (vis !in 0..3) throw Fail(400, "invalid", "Geçersiz görünürlük.")
        val blur = b.optBoolean("blur")
        val refId = b.optString("refId").ifBlank { null }
        val snap = JSONObject()
        if (refId != null) {
            val rec = listOf("note", "route").filter { kind !in listOf("note", "route") || it == kind }
                .firstNotNullOfOrNull { e -> recs(me.id)["$e:$refId"]?.takeIf { it.op == "upsert" } }
                ?: throw Fail(404, "not_found", "Bu kayıt sunucuda bulunamadı.")
            val d = rec.data as JSONObject
            fun pos(v: Double) = if (blur) Math.round(v * 100) / 100.0 else v
            if (rec.entity == "note") {
                snap.put("title", d.optString("title")).put("note", d.optString("note"))
                if (d.optBoolean("hasLocation", true) && d.has("lat")) snap.put("lat", pos(d.optDouble("lat"))).put("lng", pos(d.optDouble("lng")))
            } else {
                snap.put("title", d.optString("name")).put("distance", d.optDouble("distance", 0.0)).put("gain", d.optDouble("gain", 0.0))
                val pts = d.optJSONArray("points") ?: JSONArray()
                val track = JSONArray()
                for (i in 0 until pts.length()) pts.optJSONObject(i)?.let { track.put(JSONArray().put(pos(it.optDouble("lat"))).put(pos(it.optDouble("lng")))) }
                snap.put("track", track)
                if (track.length() > 0) snap.put("lat", track.getJSONArray(0).getDouble(0)).put("lng", track.getJSONArray(0).getDouble(1))
            }
        }
        val audience = b.optJSONArray("audience")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        return Post(newId(), ++seq, me.id, kind, b.optString("caption").trim(), vis, blur, audience, refId, snap, now()).also { posts += it }
    }

    private fun canSee(viewer: String, p: Post) = p.authorId == viewer || p.visibility == 3 ||
        (p.visibility == 2 && (viewer to p.authorId) in friends) || (p.visibility == 1 && viewer in p.audience)

    private fun visiblePost(me: User, id: String) = posts.firstOrNull { it.id == id && canSee(me.id, it) } ?: throw notFound()

    private fun feed(me: User, q: Map<String, String>): Reply {
        val explore = q["explore"] == "1" || q["explore"] == "true"
        val before = q["cursor"]?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val all = posts.filter {
            it.seq < before && if (explore) it.visibility == 3
            else canSee(me.id, it) && (it.authorId == me.id || (me.id to it.authorId) in friends)
        }.sortedByDescending { it.seq }
        val page = all.take(limit)
        return json(JSONObject().put("items", JSONArray(page.map { postJson(it, me.id) }))
            .put("nextCursor", if (all.size > page.size) page.last().seq.toString() else JSONObject.NULL))
    }

    private fun postJson(p: Post, viewer: String): JSONObject {
        val o = JSONObject().put("ref", if (p.refId != null) JSONObject(p.snap.toString()) else JSONObject.NULL).put("id", p.id).put("kind", p.kind).put("caption", p.caption)
            .put("visibility", p.visibility).put("blur", p.blur).put("refId", p.refId ?: JSONObject.NULL)
            .put("author", userJson(users.getValue(p.authorId), viewer)).put("createdAt", p.createdAt)
            .put("commentCount", comments.count { it.postId == p.id }).put("mine", p.authorId == viewer)
        if (p.authorId == viewer) o.put("audience", JSONArray(p.audience.toList()))
        return o
    }

    private fun commentList(p: Post, viewer: String) = items(comments.filter { it.postId == p.id }.map {
        JSONObject().put("id", it.id).put("postId", it.postId).put("body", it.body)
            .put("author", userJson(users.getValue(it.authorId), viewer)).put("createdAt", it.createdAt).put("mine", it.authorId == viewer)
    })

    // --- Notifications ---

    private fun notify(userId: String, type: String, title: String, body: String?, data: JSONObject) {
        notes += Note(newId(), userId, type, title, body, data, now())
    }

    private fun unread(userId: String) = notes.count { it.userId == userId && !it.read }

    private fun noteJson(n: Note) = JSONObject().put("id", n.id).put("type", n.type).put("title", n.title)
        .put("body", n.body ?: JSONObject.NULL).put("read", n.read).put("createdAt", n.createdAt).put("data", n.data)

    // --- Events ---

    private fun saveEvent(me: User, b: JSONObject): Event {
        val ev = b.optString("id").ifBlank { null }?.let { id ->
            events.firstOrNull { it.id == id }?.also { if (it.ownerId != me.id) throw forbidden() } ?: throw notFound()
        } ?: Event(newId(), me.id, now())
        val title = b.optString("title").trim()
        if (title.isEmpty()) throw Fail(400, "invalid", "Etkinliğe bir ad ver.")
        val routeId = b.optString("routeId").ifBlank { null }
        val route = routeId?.let { id ->
            val d = recs(me.id)["route:$id"]?.takeIf { it.op == "upsert" }?.data as? JSONObject ?: throw notFound()
            JSONObject().put("uuid", id).put("name", d.optString("name"))
                .put("distance", d.optDouble("distance", 0.0)).put("gain", d.optDouble("gain", 0.0))
        }
        ev.title = title.take(120); ev.route = route
        ev.status = b.optInt("status", ev.status).coerceIn(0, 4)
        ev.startAt = if (b.has("startAt") && !b.isNull("startAt")) b.optLong("startAt") else null
        ev.estimatedMs = if (b.has("estimatedMs") && !b.isNull("estimatedMs")) b.optLong("estimatedMs") else null
        ev.items = b.optJSONArray("items") ?: JSONArray()
        if (ev !in events) events += ev
        return ev
    }

    private fun visibleEvent(me: User, id: String) =
        events.firstOrNull { it.id == id && (it.ownerId == me.id || me.id in it.invitees) } ?: throw notFound()

    private fun eventJson(e: Event, viewer: String) = JSONObject().put("id", e.id).put("title", e.title)
        .put("status", e.status).put("mine", e.ownerId == viewer).put("owner", userJson(users.getValue(e.ownerId), viewer))
        .put("startAt", e.startAt ?: JSONObject.NULL).put("estimatedMs", e.estimatedMs ?: JSONObject.NULL)
        .put("route", e.route ?: JSONObject.NULL).put("items", e.items)
        .put("invitees", JSONArray(e.invitees.mapNotNull { users[it] }.map { userJson(it, viewer) }))
        .put("createdAt", e.createdAt)

    // --- Live and safety ---

    private fun linkJson(l: Link) = JSONObject().put("token", l.token).put("url", "$origin/api/live/view/${l.token}")
        .put("createdAt", l.createdAt).put("expiresAt", l.expiresAt).put("revoked", l.revoked)

    private fun linkList(userId: String) = items(links.filter { it.userId == userId }.sortedByDescending { it.createdAt }.map(::linkJson))

    private fun liveView(token: String): Reply {
        val l = links.firstOrNull { it.token == token && !it.revoked && it.expiresAt > now() } ?: throw notFound()
        val u = users.getValue(l.userId)
        return json(JSONObject().put("displayName", u.displayName).put("active", (liveUntil[u.id] ?: 0L) > now())
            .put("expiresAt", l.expiresAt).put("position", positions[u.id] ?: JSONObject.NULL))
    }

    private fun ping(me: User, b: JSONObject): Reply {
        if (!b.has("lat") || !b.has("lng")) throw Fail(400, "invalid", "Konum eksik.")
        positions[me.id] = JSONObject(b.toString()).put("at", now())
        val until = liveUntil[me.id] ?: 0L
        val safety = activeSafety(me.id)
        val res = JSONObject().put("active", until > now() || safety != null).put("unread", unread(me.id))
        if (until > now()) res.put("expiresAt", until)
        if (safety != null) res.put("safety", safetyJson(safety))
        return json(res)
    }

    private fun contactList(userId: String) = json(JSONArray(contacts.filter { it.userId == userId }.map {
        JSONObject().put("id", it.id).put("name", it.name).put("email", it.email).put("phone", it.phone)
    }))

    private fun activeSafety(userId: String) = safeties.lastOrNull { it.userId == userId && it.active }

    /** Status from the clock: 0 running, 1 overdue, 2 overdue 30 min (contacts mailed once). */
    private fun safetyJson(s: Safety): JSONObject {
        val late = now() - s.dueAt
        val status = if (!s.active) 0 else if (late >= 30 * 60_000L) 2 else if (late >= 0) 1 else 0
        if (status == 2 && !s.alerted) {
            s.alerted = true
            val u = users.getValue(s.userId)
            val pos = positions[u.id]?.let { " Son konumu: ${it.optDouble("lat")}, ${it.optDouble("lng")}." } ?: ""
            contacts.filter { it.id in s.contactIds }.forEach {
                println("[stand-in mail] To: ${it.email.ifEmpty { it.phone }} — ${u.displayName} dönmesi gereken saatte dönmedi.$pos")
            }
        }
        return JSONObject().put("id", s.id).put("status", status).put("dueAt", s.dueAt)
            .put("contactIds", JSONArray(s.contactIds)).put("active", s.active)
    }

    // --- Sync ---

    private fun recs(userId: String) = records.getOrPut(userId) { LinkedHashMap() }

    private fun push(userId: String, b: JSONObject): Reply {
        val changes = b.optJSONArray("changes") ?: throw Fail(400, "invalid", "Gönderilecek değişiklik yok.")
        val seen = ikeys.getOrPut(userId) { HashSet() }
        val results = JSONArray()
        for (i in 0 until changes.length()) {
            val c = changes.optJSONObject(i) ?: throw Fail(400, "invalid", "Geçersiz değişiklik.")
            val entity = c.optString("entity")
            val uuid = c.optString("uuid")
            val op = c.optString("op")
            if (entity !in ENTITIES || uuid.isBlank() || op !in listOf("upsert", "delete"))
                throw Fail(400, "invalid", "Geçersiz değişiklik.")
            val data = c.optJSONObject("data")
            if (op == "upsert" && data == null) throw Fail(400, "invalid", "Kayıt içeriği eksik.")
            val changedAt = c.optLong("changedAt")
            val ikey = c.optString("ikey")
            val key = "$entity:$uuid"
            val old = recs(userId)[key]
            val status = when {
                ikey.isNotEmpty() && ikey in seen -> "duplicate"
                old != null && old.changedAt > changedAt -> "stale"
                else -> {
                    recs(userId).remove(key)
                    recs(userId)[key] = Rec(entity, uuid, op, changedAt, data ?: JSONObject.NULL, ++seq)
                    "applied"
                }
            }
            if (ikey.isNotEmpty()) seen += ikey
            results.put(JSONObject().put("entity", entity).put("uuid", uuid).put("status", status))
        }
        return json(JSONObject().put("results", results))
    }

    private fun recJson(r: Rec) = JSONObject().put("entity", r.entity).put("uuid", r.uuid).put("op", r.op)
        .put("changedAt", r.changedAt).put("data", r.data)

    // --- Feedback ---

    private fun addFeedback(me: User, b: JSONObject): Feedback {
        val kind = b.optString("kind")
        if (kind !in KIND_LABELS) throw Fail(400, "invalid", "Geçersiz bildirim türü.")
        val message = b.optString("message").trim()
        if (message.length < 5) throw Fail(400, "invalid", "Mesaj çok kısa.")
        val context = b.optJSONObject("context")
            ?: JSONObject().put("screen", b.optString("fromScreen")).put("steps", b.optString("steps"))
        return Feedback(newId(), me.id, kind, message.take(4000), context, now()).also { feedback += it }
    }

    private fun feedbackJson(f: Feedback) = JSONObject().put("id", f.id).put("kind", f.kind)
        .put("kindLabel", KIND_LABELS[f.kind]).put("status", f.status).put("statusLabel", STATUS_LABELS[f.status])
        .put("createdAt", f.createdAt).put("message", f.message).put("reply", f.reply ?: JSONObject.NULL)

    // --- Helpers ---

    private fun email(b: JSONObject) = b.optString("email").trim().lowercase()
    private fun password(b: JSONObject) = b.optString("password").also {
        if (it.length < 8) throw Fail(400, "weak_password", "Şifre en az 8 karakter olmalı.")
    }
    private fun name(s: String) = s.trim().also {
        if (it.length !in 2..80) throw Fail(400, "invalid_name", "Ad 2 ile 80 karakter arasında olmalı.")
    }
    private fun minutes(b: JSONObject) = b.optInt("minutes").also {
        if (it <= 0) throw Fail(400, "invalid", "Süre geçersiz.")
    }
    private fun hash(s: String) = MessageDigest.getInstance("SHA-256").digest(("dg:$s").toByteArray())
        .joinToString("") { "%02x".format(it) }
    private fun token() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun newId() = UUID.randomUUID().toString()
    private fun now() = System.currentTimeMillis()
    private fun ok() = json(JSONObject().put("ok", true))
    private fun items(list: List<JSONObject>) = json(JSONObject().put("items", JSONArray(list)))
    private fun notFound() = Fail(404, "not_found", "Kayıt bulunamadı.")
    private fun forbidden() = Fail(403, "forbidden", "Bunu yapmaya yetkin yok.")
    private fun badCode() = Fail(400, "invalid_code", "Kod yanlış ya da süresi dolmuş.")

    private companion object {
        val ENTITIES = setOf("note", "route", "category", "area", "link")
        val KIND_LABELS = mapOf("bug" to "Hata", "idea" to "Öneri", "other" to "Diğer")
        val STATUS_LABELS = listOf("Alındı", "İnceleniyor", "Yanıtlandı")
    }
}
