/*
 * Stand-in for the service's API servers that the circle part calls (rooms and their lives, chat messages, stickers,
 * Ask Anything, bookmarks, logs, circles with their history, the history's recorded videos (a DASH manifest each)
 * and their DRM tokens, the DRM licence server, which refuses every licence request; the manifests' media segments are
 * not served): an in-process HTTP server (com.sun.net.httpserver) on a port given at start, with
 * its state in memory, answering from that state. It records every request it serves, and every log event posted to
 * it. Room changes also go to the Firestore stand-in's documents (the room's sync document, its Ask document). A room
 * whose chat platform is SENDBIRD has its chat in the Sendbird stand-in too: joining registers the user with the chat
 * token and the room's channel, and every message stored here is also posted there.
 * Tests and the launcher start it, seed it and read what it recorded; tests can have requests wait, or their answers.
 */
package com.elrivan.bstage.browser.standin

import com.elrivan.bstage.browser.network.data.AskAnythingCreatableResponse
import com.elrivan.bstage.browser.network.data.AskAnythingUserSummaryResponse
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleBookmarkRequest
import com.elrivan.bstage.browser.network.data.CircleBookmarkResponse
import com.elrivan.bstage.browser.network.data.CircleChatMessageListResponse
import com.elrivan.bstage.browser.network.data.CircleChatMessageRequest
import com.elrivan.bstage.browser.network.data.CircleChatMessageResponse
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.data.CircleHistoryListResponse
import com.elrivan.bstage.browser.network.data.CircleLeaveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveRequest
import com.elrivan.bstage.browser.network.data.CircleLiveResponse
import com.elrivan.bstage.browser.network.data.CircleParticipantCountResponse
import com.elrivan.bstage.browser.network.data.CircleRoomInfoResponseData
import com.elrivan.bstage.browser.network.data.CircleRoomVodDRMData
import com.elrivan.bstage.browser.network.data.EmoticonUseResponse
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.network.data.Status
import com.elrivan.bstage.browser.network.data.StickerDetailResponse
import com.elrivan.bstage.browser.network.data.StickerListResponse
import com.google.firebase.firestore.standin.FirestoreServer
import com.google.gson.Gson
import com.sendbird.android.standin.SendbirdServer
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object ApiServer {
    const val CIRCLE = "/svc/live-streaming/mapi/v2/circle"
    const val ROOMS = "$CIRCLE/rooms"
    const val LOG = "/svc/log"
    const val FILES = "/svc/files"
    const val CIRCLES = "$CIRCLE/circles"
    /** Where a history item's recorded video is: `VOD/{historyId}/manifest.mpd`. */
    const val VOD = "/svc/vod"
    /** The DRM licence server (string resource `circle_history_license_url`). */
    const val DRM_LICENSE = "/svc/drm/license"
    /** A page of a circle's history. */
    const val HISTORY_PAGE = 20
    const val SYNC_COLLECTION = "circle-room-sync"
    const val ASK_COLLECTION = "circle-room-ask"

    /** A request as served: method, path, query string (null when none) and body text. */
    data class Request(val method: String, val path: String, val query: String?, val body: String)

    data class User(val token: String, val id: String, val nickname: String)

    /** A message for [seedRoom], oldest first. */
    data class SeedMessage(
        val senderId: String,
        val text: String,
        val type: String = "TEXT",
        val nickname: String = senderId,
        val parentId: Long? = null
    )

    class Live(val liveEventId: String, val endpoint: String, val key: String, var playbackUrl: String, var orientation: String)

    class Room(
        val id: String,
        var circleId: String?,
        var stageId: String,
        var title: String,
        var creatorId: String,
        var creatorNickname: String,
        var theme: String?,
        var chatPlatform: String,
        var mode: String,
        var status: Status,
        var price: Int,
        var showParticipantCount: Boolean,
        var askCreatable: Boolean,
        var livePlatform: String
    ) {
        val chatId = "chat-$id"
        val channelId = "circle-room-$id"
        val starUsers = LinkedHashSet<String>()
        val participants = LinkedHashSet<String>()
        /** Ask Anything questions: who asked, and whether it was answered. */
        val questions = ArrayList<Pair<String, Boolean>>()
        var questionFinishAt: String? = null
        var lastModeChangedAt: Instant? = null
        var live: Live? = null
        val createdAt: Instant = Instant.now()
        var startedAt: Instant? = null
        var finishedAt: Instant? = null

        val isSendbird: Boolean
            get() = chatPlatform.equals("SENDBIRD", ignoreCase = true)
    }

    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val requests = CopyOnWriteArrayList<Request>()
    private val logEvents = CopyOnWriteArrayList<String>()
    private val users = HashMap<String, User>()
    private val rooms = LinkedHashMap<String, Room>()
    private val messages = HashMap<String, MutableList<CircleChatMessageResponse>>()
    /** "stageId|language" → the stage's sticker sets for that language. */
    private val stickers = HashMap<String, StickerListResponse>()
    private val files = HashMap<String, Pair<String, ByteArray>>()
    /** user id → room ids whose stage the user keeps. */
    private val bookmarks = HashMap<String, MutableSet<String>>()
    /** chat token → (room id, user id). */
    private val chatTokens = HashMap<String, Pair<String, String>>()
    /** API message id → the id of the same message in the room's Sendbird channel. */
    private val sendbirdIds = HashMap<Long, Long>()
    private val circles = LinkedHashMap<String, LiveCirclesRoomDataItem>()
    /** circle id → its history, newest first. */
    private val histories = HashMap<String, MutableList<CircleHistoryItem>>()
    /** "METHOD /path-end" → how long a matching request waits before it is served, and its answer before it goes (ms). */
    private val delays = ConcurrentHashMap<String, Pair<Long, Long>>()
    private var nextMessageId = 1L
    private var lastCreatedAt = 0L
    private var nextRoomId = 1

    val port: Int
        get() = server?.address?.port ?: -1

    /** The base URL of the running server, e.g. `http://localhost:8091`. */
    val baseUrl: String
        get() = "http://localhost:$port"

    @JvmStatic
    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "api-standin").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            executor = pool
            createContext("/") { exchange -> serve(exchange) }
            start()
        }
        executor = pool
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    /** Forgets all state and all that was recorded. */
    @JvmStatic
    @Synchronized
    fun reset() {
        requests.clear()
        logEvents.clear()
        users.clear()
        rooms.clear()
        messages.clear()
        stickers.clear()
        files.clear()
        bookmarks.clear()
        chatTokens.clear()
        sendbirdIds.clear()
        circles.clear()
        histories.clear()
        delays.clear()
        nextMessageId = 1L
        lastCreatedAt = 0L
        nextRoomId = 1
    }

    /** Requests [request] ("METHOD /path-end") wait [before] ms before they are served and [after] ms before they are answered. */
    @JvmStatic
    fun delay(request: String, before: Long = 0, after: Long = 0) {
        delays[request] = before to after
    }

    /** A user, known by the access token that the app sends (`Authorization: Bearer TOKEN`). */
    @JvmStatic
    @Synchronized
    fun seedUser(token: String, userId: String, nickname: String = userId) {
        users[token] = User(token, userId, nickname)
    }

    /**
     * A room of a stage, with its creator (the host), its chat platform ("SENDBIRD", or "BMF" or any other for the
     * service's own chat), its star users (the creator's operators), its first messages (oldest first) and the
     * stage's sticker sets by language.
     */
    @JvmStatic
    @Synchronized
    fun seedRoom(
        id: String,
        circleId: String? = null,
        title: String = "",
        creatorId: String = "",
        creatorNickname: String = creatorId,
        theme: String? = null,
        chatPlatform: String = "SENDBIRD",
        stageId: String = "",
        starUsers: List<String> = emptyList(),
        messages: List<SeedMessage> = emptyList(),
        stickers: Map<String, List<StickerDetailResponse>> = emptyMap(),
        mode: String = "CHAT",
        status: Status = Status.OPEN,
        price: Int = 0,
        showParticipantCount: Boolean = true,
        askCreatable: Boolean = true,
        livePlatform: String = "IVS"
    ): Room {
        val room = Room(id, circleId, stageId, title, creatorId, creatorNickname, theme, chatPlatform, mode, status, price,
            showParticipantCount, askCreatable, livePlatform)
        room.starUsers.addAll(starUsers)
        rooms[id] = room
        if (room.isSendbird) {
            SendbirdServer.createChannel(room.channelId, title, listOf(creatorId) + starUsers)
            messages.distinctBy { it.senderId }.forEach { SendbirdServer.registerUser(it.senderId, null, it.nickname) }
        }
        this.messages[id] = ArrayList()
        messages.forEach { addMessage(room, User("", it.senderId, it.nickname), it.type, it.text, it.parentId) }
        stickers.forEach { (language, sets) -> seedStickers(stageId, language, sets) }
        writeSyncDocument(room)
        writeAskDocument(room)
        return room
    }

    /** A stage's sticker sets for a language, and whether its sticker store is offered. */
    @JvmStatic
    @Synchronized
    fun seedStickers(stageId: String, language: String, sets: List<StickerDetailResponse>, showStore: Boolean = false) {
        stickers["$stageId|$language"] = StickerListResponse(sets, showStore)
    }

    /** A room's Ask Anything: when asking closes (ISO-8601) and its questions (asker, answered). */
    @JvmStatic
    @Synchronized
    fun seedAsk(roomId: String, questionFinishAt: String?, questions: List<Pair<String, Boolean>> = emptyList(), creatable: Boolean = true) {
        val room = rooms.getValue(roomId)
        room.questionFinishAt = questionFinishAt
        room.askCreatable = creatable
        room.questions.clear()
        room.questions.addAll(questions)
        writeAskDocument(room)
    }

    @JvmStatic
    @Synchronized
    fun room(id: String): Room? = rooms[id]

    // ---- a running live, for its viewers

    /**
     * Room [roomId] is live: mode LIVE, status LIVE, with a live of [orientation] ("PORTRAIT" or "LANDSCAPE") that
     * joining hands out as the room's first live. A [recorded] live is a past live event, played from its recording
     * (its playback URL empty).
     */
    @JvmStatic
    @Synchronized
    fun seedLive(roomId: String, orientation: String = "PORTRAIT", recorded: Boolean = false): Live {
        val room = requireRoom(roomId)
        val live = newLive(room, null, orientation)
        if (recorded) live.playbackUrl = ""
        room.live = live
        room.mode = "LIVE"
        room.status = Status.LIVE
        room.startedAt = room.startedAt ?: Instant.now()
        room.lastModeChangedAt = Instant.now()
        writeSyncDocument(room)
        return live
    }

    /**
     * A circle with no room open, by its creator (no avatar), and its history ([history] newest first). Each entry with
     * [videoPreset] set has a recorded video: a manifest served here, DRM-protected (a token per play) for DRM_POP_ABR;
     * an id it does not hold, or one without a video, gets neither (404).
     */
    @JvmStatic
    @Synchronized
    fun seedCircle(id: String, creatorId: String, creatorNickname: String = creatorId, title: String = "",
                   history: List<String> = emptyList(), videoPreset: String? = "DRM_POP_ABR"): LiveCirclesRoomDataItem {
        val creator = LiveCirclesRoomDataItem.Creator(creatorId, creatorNickname)
        val circle = LiveCirclesRoomDataItem(id, title, creator)
        circles[id] = circle
        val now = System.currentTimeMillis()
        histories[id] = history.mapIndexed { i, text ->
            val historyId = "$id-h${history.size - i}"
            CircleHistoryItem(historyId, id, text, now - i * 60_000L, creator,
                videoPreset?.let { CircleHistoryItem.Video("video-$historyId", "$baseUrl$VOD/$historyId/manifest.mpd", it) })
        }.toMutableList()
        return circle
    }

    /** The service no longer has history item [historyId] of circle [circleId]. */
    @JvmStatic
    @Synchronized
    fun removeHistory(circleId: String, historyId: String) {
        histories[circleId]?.removeAll { it.id == historyId }
    }

    @JvmStatic
    @Synchronized
    fun history(circleId: String): List<CircleHistoryItem> = ArrayList(histories[circleId].orEmpty())

    /**
     * [senderId] sends [text] to room [roomId] as another party would (the BMF chat stand-in, tests): stored as a
     * message sent through the API is, and posted to the room's Sendbird channel when it has one.
     */
    @JvmStatic
    @Synchronized
    fun postMessage(roomId: String, senderId: String, text: String, type: String = "TEXT", nickname: String = senderId,
                    parentId: Long? = null): CircleChatMessageResponse =
        addMessage(requireRoom(roomId), User("", senderId, nickname), type, text, parentId)

    /** Told of each message stored, on the thread that stores it (the BMF chat stand-in passes them on). */
    val messageListeners = CopyOnWriteArrayList<(CircleChatMessageResponse) -> Unit>()

    /** The room and the user that chat [token] (given at joining) belongs to; null for a token it did not give. */
    @JvmStatic
    @Synchronized
    fun chatTokenOwner(token: String): Pair<String, User>? = chatTokens[token]?.let { (roomId, userId) ->
        roomId to (users.values.firstOrNull { it.id == userId } ?: User("", userId, userId))
    }

    /** The room's messages, oldest first. */
    @JvmStatic
    @Synchronized
    fun messages(roomId: String): List<CircleChatMessageResponse> = ArrayList(messages[roomId].orEmpty())

    /** The room ids whose stage [userId] keeps. */
    @JvmStatic
    @Synchronized
    fun bookmarks(userId: String): Set<String> = HashSet(bookmarks[userId].orEmpty())

    /** Every request served, in order. */
    @JvmStatic
    fun requests(): List<Request> = ArrayList(requests)

    /** Every log event received (the posted bodies), in order. */
    @JvmStatic
    fun logEvents(): List<String> = ArrayList(logEvents)

    // ---- serving

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery
        val bytes = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val bodyText = if (contentType.startsWith("multipart/")) "(multipart, ${bytes.size} bytes)" else String(bytes, Charsets.UTF_8)
        requests.add(Request(method, path, query, bodyText))
        val (before, after) = delays.entries.firstOrNull { (key, _) -> key.substringBefore(' ') == method && path.endsWith(key.substringAfter(' ')) }
            ?.value ?: (0L to 0L)
        Thread.sleep(before)
        try {
            val user = user(exchange.requestHeaders.getFirst("Authorization"))
            val params = parseQuery(query)
            if (path.startsWith("$VOD/") && path.endsWith("/manifest.mpd") && method == "GET") {
                val historyId = path.removePrefix("$VOD/").substringBefore('/')
                if (synchronized(this) { histories.values.flatten() }.none { it.id == historyId && it.video != null }) throw HttpError(404, "No such video")
                val out = dashManifest(historyId).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/dash+xml")
                exchange.sendResponseHeaders(200, out.size.toLong())
                exchange.responseBody.use { it.write(out) }
                return
            }
            if (path.startsWith(FILES + "/") && method == "GET") {
                val file = synchronized(this) { files[path.removePrefix("$FILES/")] } ?: throw HttpError(404, "No such file")
                exchange.responseHeaders.add("Content-Type", file.first)
                exchange.sendResponseHeaders(200, file.second.size.toLong())
                exchange.responseBody.use { it.write(file.second) }
                return
            }
            val answer: Any = synchronized(this) { route(method, path, params, bodyText, bytes, contentType, user) }
            Thread.sleep(after)
            respond(exchange, 200, if (answer is String) answer else gson.toJson(answer))
        } catch (e: HttpError) {
            respond(exchange, e.code, gson.toJson(mapOf("message" to e.message)))
        } catch (e: Exception) {
            respond(exchange, 400, gson.toJson(mapOf("message" to (e.message ?: e.javaClass.simpleName))))
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, json: String) {
        val out = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun route(method: String, path: String, params: Map<String, String>, body: String, bytes: ByteArray,
                      contentType: String, user: User): Any {
        if (path == LOG || path.startsWith("$LOG/")) {
            return when (method) {
                "POST" -> {
                    logEvents.add(body)
                    emptyMap<String, Any>()
                }
                "GET" -> "[" + logEvents.joinToString(",") { if (isJson(it)) it else gson.toJson(it) } + "]"
                else -> throw HttpError(405, "Method not allowed")
            }
        }
        if (path == DRM_LICENSE) throw HttpError(403, "No licence is granted here")
        Regex("$CIRCLES/([^/]+)(/histories(?:/([^/]+)/vod)?)?").matchEntire(path)?.let { m ->
            if (method != "GET") throw HttpError(405, "Method not allowed")
            val circle = circles[m.groupValues[1]] ?: throw HttpError(404, "No such circle")
            val history = histories[circle.id].orEmpty()
            return when {
                m.groupValues[2].isEmpty() -> circle
                m.groupValues[3].isEmpty() -> {
                    val from = params["cursor"]?.toIntOrNull() ?: 0
                    val page = history.drop(from).take(HISTORY_PAGE)
                    val next = from + page.size
                    CircleHistoryListResponse(CircleHistoryListResponse.Model(page, next.toString()), next >= history.size)
                }
                history.none { it.id == m.groupValues[3] && it.video != null } -> throw HttpError(404, "No such video")
                else -> CircleRoomVodDRMData("drm-token-" + m.groupValues[3] + "-" + UUID.randomUUID().toString().take(8))
            }
        }
        if (path == "$CIRCLE/lives" && method == "POST") return createLive(user, gson.fromJson(body, CircleLiveRequest::class.java))
        if (path == "$CIRCLE/stickers" && method == "GET") {
            return stickers["${params["stageId"]}|${params["language"]}"] ?: StickerListResponse(emptyList(), false)
        }
        Regex("$CIRCLE/stickers/items/([^/]+)/use").matchEntire(path)?.let { m ->
            if (method != "POST") throw HttpError(405, "Method not allowed")
            val itemId = m.groupValues[1]
            val known = stickers.values.any { list -> list.items.orEmpty().any { set -> set.items.orEmpty().any { it.stickerItemId == itemId } } }
            if (!known) throw HttpError(404, "No such emoticon")
            return EmoticonUseResponse(true)
        }
        if (path == "$CIRCLE/bookmarks" && method == "POST") {
            val request = gson.fromJson(body, CircleBookmarkRequest::class.java)
            val room = requireRoom(request.roomId)
            val added = bookmarks.getOrPut(user.id) { LinkedHashSet() }.add(room.id)
            return CircleBookmarkResponse(added, if (added) "Added to My Stage." else "Already in My Stage.")
        }
        val m = Regex("$ROOMS/([^/]+)(/.*)?").matchEntire(path) ?: throw HttpError(404, "Not found")
        val room = requireRoom(m.groupValues[1])
        val rest = m.groupValues[2]
        return when ("$method $rest") {
            "GET " -> roomInfo(room)
            "POST /join" -> join(room, user)
            "POST /leave" -> {
                val request = gson.fromJson(body, CircleLeaveRequest::class.java)
                request?.token?.let { chatTokens.remove(it) }
                room.participants.remove(user.id)
                // the host leaving ends the room
                if (request?.host == true && user.id == room.creatorId) {
                    room.status = Status.FINISHED
                    room.finishedAt = Instant.now()
                    writeSyncDocument(room)
                }
                emptyMap<String, Any>()
            }
            "GET /participants/count" ->
                CircleParticipantCountResponse(room.participants.size, room.price, room.mode, room.status, room.lastModeChangedAt?.toString())
            "PUT /live", "PUT /mode" -> updateMode(room, user, gson.fromJson(body, CircleLiveRequest::class.java))
            "POST /live/start" -> {
                requireHost(room, user)
                if (room.live == null) room.live = newLive(room, null, null)
                room.status = Status.LIVE
                room.startedAt = room.startedAt ?: Instant.now()
                writeSyncDocument(room)
                liveResponse(room)
            }
            "POST /live/stop" -> {
                requireHost(room, user)
                room.status = Status.OPEN
                writeSyncDocument(room)
                liveResponse(room)
            }
            "GET /ask-anything/creatable" -> AskAnythingCreatableResponse(room.askCreatable)
            "GET /ask-anything/summary/host" -> askSummary(room, room.questions)
            "GET /ask-anything/summary/user" -> askSummary(room, room.questions.filter { it.first == user.id })
            "GET /messages" -> listMessages(room, params)
            "POST /messages" -> {
                val request = gson.fromJson(body, CircleChatMessageRequest::class.java)
                if (request.chatId != null && request.chatId != room.chatId) throw HttpError(404, "No such chat")
                if (request.parentId != null && messages[room.id].orEmpty().none { it.id == request.parentId }) throw HttpError(404, "No such parent message")
                addMessage(room, user, request.type, request.message, request.parentId)
            }
            "POST /messages/media" -> {
                val parts = parseMultipart(bytes, contentType)
                val type = parts["type"]?.let { String(it.second, Charsets.UTF_8) } ?: "IMAGE"
                val file = parts["file"] ?: throw HttpError(400, "No file")
                val fileId = UUID.randomUUID().toString()
                files[fileId] = file.first to file.second
                val image = try {
                    ImageIO.read(ByteArrayInputStream(file.second))
                } catch (_: Exception) {
                    null
                }
                val item = mapOf("url" to "$baseUrl$FILES/$fileId", "type" to file.first, "width" to (image?.width ?: 0), "height" to (image?.height ?: 0))
                addMessage(room, user, type, gson.toJson(mapOf("item" to item)), null)
            }
            else -> throw HttpError(404, "Not found")
        }
    }

    // ---- rooms and lives

    private fun requireRoom(id: String): Room = rooms[id] ?: throw HttpError(404, "No such room")

    private fun roomInfo(room: Room) = CircleRoomInfoResponseData(
        id = room.id,
        circleId = room.circleId,
        title = room.title,
        creatorId = room.creatorId,
        creator = CircleRoomInfoResponseData.Creator(room.creatorId, room.creatorNickname),
        participantCount = room.participants.size,
        price = room.price,
        status = room.status,
        chat = CircleRoomInfoResponseData.Chat(room.chatId, room.channelId, room.chatPlatform),
        roomSyncDocument = CircleBaseResponseData.RoomSyncDocument(SYNC_COLLECTION, room.id),
        createdAt = room.createdAt.toString(),
        startedAt = room.startedAt?.toString(),
        finishedAt = room.finishedAt?.toString(),
        lastModeChangedAt = room.lastModeChangedAt?.toString()
    )

    private fun join(room: Room, user: User): CircleBaseResponseData {
        if (room.status == Status.FINISHED || room.status == Status.CLOSED) throw HttpError(409, "The room has ended")
        val host = user.id == room.creatorId
        val token = "chat-token-" + UUID.randomUUID()
        chatTokens[token] = room.id to user.id
        room.participants.add(user.id)
        if (room.isSendbird) {
            SendbirdServer.registerUser(user.id, token, user.nickname)
            SendbirdServer.createChannel(room.channelId, room.title, listOf(room.creatorId) + room.starUsers)
        }
        val lives = room.live?.let { live ->
            arrayListOf(CircleBaseResponseData.Live(
                appId = APP_ID, host = host, liveEventId = live.liveEventId, platformType = room.livePlatform,
                token = token, userId = user.id, transmissionUrl = if (host) live.endpoint else null,
                playbackUrl = live.playbackUrl, screenOrientationType = live.orientation, mute = emptyList()))
        }
        return CircleBaseResponseData(
            chat = CircleBaseResponseData.Chat(APP_ID, user.id, token, room.channelId, host, room.chatPlatform),
            id = room.id,
            lives = lives,
            mode = room.mode,
            theme = room.theme,
            showParticipantCount = room.showParticipantCount,
            roomSyncDocument = CircleBaseResponseData.RoomSyncDocument(SYNC_COLLECTION, room.id),
            authority = CircleBaseResponseData.RoomEntranceAuthority("", "", "", "FREE", ""),
            status = room.status,
            availableLiveRoomPlatformType = room.livePlatform
        )
    }

    private fun requireHost(room: Room, user: User) {
        if (user.id != room.creatorId) throw HttpError(403, "Only the room's host may do this")
    }

    private fun newLive(room: Room, playUrl: String?, orientation: String?): Live {
        val eventId = "live-${room.id}-" + UUID.randomUUID().toString().take(8)
        return Live(eventId, "rtmp://localhost/live", "key-" + UUID.randomUUID().toString().take(12),
            playUrl ?: "$baseUrl/live/$eventId.m3u8", orientation ?: "PORTRAIT")
    }

    private fun createLive(user: User, request: CircleLiveRequest): CircleLiveResponse {
        val room = rooms.values.firstOrNull { it.creatorId == user.id && it.status != Status.FINISHED && it.status != Status.CLOSED }
            ?: Room((nextRoomId++).toString().let { n -> "room-$n" }, null, "", request.roomOwner ?: "", user.id, user.nickname,
                request.theme, "SENDBIRD", "LIVE", Status.READY, 0, request.showParticipantCount ?: true, true, "IVS").also {
                rooms[it.id] = it
                messages[it.id] = ArrayList()
            }
        room.live = newLive(room, request.playUrl, request.orientation)
        room.mode = "LIVE"
        if (room.status != Status.LIVE) room.status = Status.READY
        request.theme?.let { room.theme = it }
        request.showParticipantCount?.let { room.showParticipantCount = it }
        room.lastModeChangedAt = Instant.now()
        writeSyncDocument(room)
        return liveResponse(room)
    }

    private fun updateMode(room: Room, user: User, request: CircleLiveRequest): CircleLiveResponse {
        requireHost(room, user)
        if (request.mode != "LIVE" && request.mode != "CHAT") throw HttpError(400, "Unknown mode ${request.mode}")
        request.theme?.takeIf { it.isNotEmpty() }?.let { room.theme = it }
        request.showParticipantCount?.let { room.showParticipantCount = it }
        if (request.mode == "LIVE") {
            val live = room.live ?: newLive(room, request.playUrl, request.orientation).also { room.live = it }
            request.orientation?.let { live.orientation = it }
            request.playUrl?.let { live.playbackUrl = it }
            room.status = Status.LIVE
            room.startedAt = room.startedAt ?: Instant.now()
        } else {
            room.status = Status.OPEN
        }
        if (room.mode != request.mode) {
            room.mode = request.mode
            room.lastModeChangedAt = Instant.now()
        }
        writeSyncDocument(room)
        return liveResponse(room)
    }

    private fun liveResponse(room: Room) = CircleLiveResponse(room.id, room.mode, room.status, room.lastModeChangedAt?.toString(),
        room.live?.endpoint, room.live?.key, room.live?.liveEventId)

    private fun askSummary(room: Room, questions: List<Pair<String, Boolean>>) =
        AskAnythingUserSummaryResponse(questions.size, questions.count { it.second }, room.questionFinishAt)

    private fun writeSyncDocument(room: Room) {
        FirestoreServer.setDocument("$SYNC_COLLECTION/${room.id}", mapOf(
            "mode" to room.mode,
            "status" to room.status.name,
            "lastModeChangedAt" to room.lastModeChangedAt?.let { Date.from(it) }
        ))
    }

    private fun writeAskDocument(room: Room) {
        FirestoreServer.setDocument("$ASK_COLLECTION/${room.stageId}-${room.id}", mapOf(
            "creatable" to room.askCreatable,
            "questionCount" to room.questions.size,
            "answerCount" to room.questions.count { it.second },
            "questionFinishAt" to room.questionFinishAt
        ))
    }

    // ---- messages

    private fun addMessage(room: Room, user: User, type: String, text: String, parentId: Long?): CircleChatMessageResponse {
        lastCreatedAt = maxOf(System.currentTimeMillis(), lastCreatedAt + 1)
        val message = CircleChatMessageResponse(
            id = nextMessageId++,
            roomId = room.id,
            chatId = room.chatId,
            type = type,
            message = text,
            sender = CircleChatMessageResponse.Sender(user.id, user.nickname,
                type = if (user.id == room.creatorId || user.id in room.starUsers) "STAR" else null),
            parentId = parentId,
            createdAt = lastCreatedAt
        )
        messages.getOrPut(room.id) { ArrayList() }.add(message)
        if (room.isSendbird) {
            SendbirdServer.createChannel(room.channelId, room.title, listOf(room.creatorId) + room.starUsers)
            val posted = SendbirdServer.postMessage(room.channelId, user.id, text, customType = type,
                parentMessageId = parentId?.let { sendbirdIds[it] } ?: 0L, createdAt = message.createdAt)
            sendbirdIds[message.id] = posted.messageId
        }
        messageListeners.forEach { it(message) }
        return message
    }

    private fun listMessages(room: Room, params: Map<String, String>): CircleChatMessageListResponse {
        val size = params["size"]?.toIntOrNull()?.coerceIn(1, 200) ?: 30
        val before = params["ts"]?.toLongOrNull() ?: Long.MAX_VALUE
        val star = params["type"] == "STAR"
        val matching = messages[room.id].orEmpty()
            .filter { it.id < before }
            .filter { !star || it.sender.userId == room.creatorId || it.sender.userId in room.starUsers }
        val page = matching.takeLast(size).reversed()
        return CircleChatMessageListResponse(page, matching.size > page.size)
    }

    // ---- recorded videos

    /** A short recorded video's DASH manifest (two minutes of one video stream, clear: the licence is the players' DRM setting). */
    private fun dashManifest(historyId: String) = """<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT2M" minBufferTime="PT1S"
     profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">
  <Period id="$historyId" start="PT0S">
    <AdaptationSet mimeType="video/mp4" contentType="video">
      <Representation id="video" codecs="avc1.42c01e" bandwidth="200000" width="320" height="240">
        <SegmentTemplate timescale="1000" duration="2000" initialization="$VOD/$historyId/init.mp4" media="$VOD/$historyId/${'$'}Number${'$'}.m4s" startNumber="1"/>
      </Representation>
    </AdaptationSet>
  </Period>
</MPD>
"""

    // ---- helpers

    private const val APP_ID = "standin-app"

    private fun user(authorization: String?): User {
        val token = authorization?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) return User("", "guest", "guest")
        return synchronized(this) { users[token] } ?: User(token, token, token)
    }

    private fun isJson(text: String) = try {
        JsonParser.parseString(text)
        text.isNotBlank()
    } catch (_: Exception) {
        false
    }

    private fun parseQuery(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val key = URLDecoder.decode(it.substringBefore('='), "UTF-8")
        key to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Part name → (content type, bytes). */
    private fun parseMultipart(body: ByteArray, contentType: String): Map<String, Pair<String, ByteArray>> {
        val boundary = ("--" + contentType.substringAfter("boundary=").trim('"')).toByteArray()
        val result = HashMap<String, Pair<String, ByteArray>>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val partStart = start + boundary.size + 2 // CRLF after the boundary
            val next = indexOf(body, boundary, partStart)
            if (next < 0) break
            val part = body.copyOfRange(partStart, next - 2) // CRLF before the next boundary
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val headers = String(part, 0, split, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val type = Regex("(?i)Content-Type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1) ?: "application/octet-stream"
                if (name != null) result[name] = type to part.copyOfRange(split + 4, part.size)
            }
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}
