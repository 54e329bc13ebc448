/*
 * Keeps a Room database and the server in step for the logged-in device. User actions write a
 * pending local row and queue an op in pending_ops. The queue also asks WorkManager for a sync,
 * and syncNow pushes that subject's ops, applies the acks and pulls changes since the stored
 * cursor, while screens read everything through the DAO flows. The session (token, selected
 * subject, device id) lives in AuthStore and is read again on each call. Child-life module
 * records, the gallery and advice go straight to the API with no queue. Every network path runs
 * through io(), which moves work to the IO dispatcher and turns server error bodies into readable
 * failures.
 */
package org.jalnorix.amilia.data.repo

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jalnorix.amilia.data.api.AdviceRequest
import org.jalnorix.amilia.data.api.AmiliaApiService
import org.jalnorix.amilia.data.api.BootstrapResponse
import org.jalnorix.amilia.data.api.ChangesDto
import org.jalnorix.amilia.data.api.LoginRequest
import org.jalnorix.amilia.data.api.OpPayload
import org.jalnorix.amilia.data.api.SelectSubjectRequest
import org.jalnorix.amilia.data.api.SyncPullRequest
import org.jalnorix.amilia.data.api.SyncPullResponse
import org.jalnorix.amilia.data.api.SyncPushRequest
import org.jalnorix.amilia.data.auth.AuthStore
import org.jalnorix.amilia.data.db.AppDatabase
import org.jalnorix.amilia.data.db.entity.EventEntity
import org.jalnorix.amilia.data.db.entity.GrowthEntity
import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity
import org.jalnorix.amilia.data.db.entity.PendingOpEntity
import org.jalnorix.amilia.data.db.entity.SubjectEntity
import org.jalnorix.amilia.data.sync.SyncWorker
import org.jalnorix.amilia.util.DeviceIdProvider
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Records are written locally at once and queued as ops in pending_ops; syncNow pushes the queue
 * and pulls the server's changes. Every call returns a Result instead of throwing.
 */
class AmiliaRepository(
    private val context: Context,
    internal val database: AppDatabase,
    val authStore: AuthStore,
    private val api: AmiliaApiService,
    internal val themesBaseUrl: String,
) {
    /** The subject whose events and growth a pull replaces instead of merging; none is set. */
    internal val victoriaSubjectId: Long? = null

    /**
     * Flow of the stored session. Callers take first() to read the current token or selected
     * subject at that moment.
     */
    val authFlow = authStore.authFlow

    private val gson = Gson()

    /**
     * Gets or creates the id off the main thread and writes it into AuthStore on every call, so
     * the session's copy always matches the provider's.
     */
    suspend fun ensureDeviceId(): String =
        withContext(Dispatchers.IO) { DeviceIdProvider(context).getOrCreate() }.also { authStore.setDeviceId(it) }

    suspend fun login(email: String, password: String): Result<Unit> = io {
        // The device id and model travel with the credentials, so the server can link the session
        // to this device.
        val response = api.login(LoginRequest(email, password, ensureDeviceId(), Build.MODEL))
        // On a good answer every stored subject is dropped first, because store() only upserts and
        // would otherwise keep subjects of the previous account. On a failed answer nothing is
        // cleared, since store() throws right after.
        if (response.ok) database.subjectDao().deleteAll()
        store(response)
        // A missing token is saved as empty text. syncNow treats that as no session.
        authStore.saveSession(response.token.orEmpty(), response.selectedSubject?.id)
    }

    suspend fun bootstrap(): Result<Unit> = io {
        // Read before the call, so an answer without a token leaves the current token in place.
        val token = authFlow.first().token
        val response = store(api.bootstrap(bearer(), ensureDeviceId()))
        // A selection the device already has is kept: it may be newer than the request. The answer's is taken only when there is none.
        authStore.saveSession(response.token ?: token, authFlow.first().selectedSubjectId ?: response.selectedSubject?.id)
    }

    suspend fun selectSubject(subjectId: Long): Result<Unit> = io {
        // store() loads the new subject's snapshot first. If the server refuses, it throws and the
        // locally saved selection stays as it was.
        store(api.selectSubject(bearer(), SelectSubjectRequest(ensureDeviceId(), subjectId)))
        authStore.setSelectedSubjectId(subjectId)
    }

    suspend fun logout(): Result<Unit> = io {
        // The session is dropped even when the server cannot be told.
        runCatching { api.logout(bearer()) }
        authStore.clear()
    }

    /** Stores the subjects and the selected subject's snapshot of a login, bootstrap or selection. */
    private suspend fun store(response: BootstrapResponse): BootstrapResponse {
        // A refused answer stops here before any write, and io() turns it into a failed Result
        // carrying the server's error text.
        if (!response.ok) throw IllegalStateException(response.error)
        database.subjectDao().upsertAll(
            response.subjects.map { SubjectEntity(it.id, it.displayName, it.birthDate, it.gender, it.avatarPath, it.ageLabel, it.updatedAt) },
        )
        response.snapshot?.let { s ->
            // Gson leaves an absent list null despite its type (see SnapshotDto).
            val changes = ChangesDto(s.recentEvents.orEmpty(), s.growth.orEmpty(), s.openIntervals.orEmpty())
            // The snapshot goes through the same path as a pull. A missing cursor becomes empty
            // text, which syncNow turns back into no cursor, so the next pull is a full one.
            applySyncPull(s.subject.id, SyncPullResponse(true, s.subject.id, changes, s.cursor.orEmpty()))
        }
        return response
    }

    /** The periodic sync runs every 15 minutes with a network; KEEP leaves one already enqueued as it is. */
    fun ensureSyncWorkers() {
        // Fifteen minutes is the shortest period WorkManager allows for periodic work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(SyncWorker.UNIQUE_PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(NETWORK).build())
    }

    /** One sync as soon as there is a network; REPLACE leaves at most one waiting. */
    private fun requestImmediateSync() {
        WorkManager.getInstance(context).enqueueUniqueWork(SyncWorker.UNIQUE_IMMEDIATE_NAME, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(NETWORK).build())
    }

    suspend fun syncNow(): Result<Unit> = io {
        val auth = authFlow.first()
        // Without a session and a selected subject there is nothing to sync.
        val subjectId = auth.selectedSubjectId?.takeIf { auth.token.isNotBlank() } ?: return@io
        val deviceId = ensureDeviceId()
        // Only the selected subject's ops are pushed; ops of other subjects wait until that
        // subject is selected.
        val ops = database.pendingOpDao().queuedForSubject(subjectId)
        if (ops.isNotEmpty()) {
            // Each op is sent as the payload stored when it was queued, with its original op uuid,
            // so the server can match acks to ops.
            val push = api.syncPush(bearer(), SyncPushRequest(deviceId, subjectId, ops.map { gson.fromJson(it.payloadJson, OpPayload::class.java) }))
            // A refused push aborts the whole sync before the pull, and every op stays in the
            // queue.
            if (!push.ok) throw IllegalStateException(push.error)
            for (ack in push.acks) {
                if (!ack.ok) {
                    // A rejected op stays queued with the server's reason and is sent again next time.
                    database.pendingOpDao().updateStatus(ack.opUuid, "retry", ack.error)
                    continue
                }
                // The local event row was keyed by the op uuid, so the ack finds it by that key
                // and stores the server id and update time.
                ack.result?.event?.let { database.eventDao().markSynced(ack.opUuid, "synced", it.id, it.updatedAt.orEmpty()) }
                ack.result?.growth?.let {
                    // The pending growth row keyed by the op uuid is removed before the server's
                    // row is stored, so the two do not sit side by side.
                    database.growthDao().deleteByLocalId(ack.opUuid)
                    database.growthDao().upsert(it.toEntity())
                }
                ack.result?.openInterval?.let { database.openIntervalDao().upsert(it.toEntity()) }
                // The op leaves the queue only after its result has been written locally.
                database.pendingOpDao().delete(ack.opUuid)
            }
        }
        // A missing or blank cursor is sent as null, so the pull returns everything for the
        // subject.
        val since = database.syncStateDao().get(subjectId)?.cursor?.ifBlank { null }
        val pull = api.syncPull(bearer(), SyncPullRequest(deviceId, subjectId, since))
        if (!pull.ok) throw IllegalStateException(pull.error)
        // Pulled changes are written through applySyncPull, the same path store() uses for
        // snapshots.
        applySyncPull(subjectId, pull)
    }

    suspend fun enqueueFeeding(subjectId: Long, subtype: String, amountValue: Double?, unit: String, note: String, startsAt: String?) =
        enqueueEvent(subjectId, "feeding", subtype, amountValue, unit, note, startsAt)

    suspend fun enqueueCare(subjectId: Long, subtype: String, note: String, startsAt: String?) =
        enqueueEvent(subjectId, "care", subtype, null, null, note, startsAt)

    suspend fun enqueueHealth(subjectId: Long, subtype: String, note: String, startsAt: String?) =
        enqueueEvent(subjectId, "health", subtype, null, null, note, startsAt)

    suspend fun enqueuePumping(subjectId: Long, amount: Double?, note: String, startsAt: String?) =
        enqueueEvent(subjectId, "pumping", null, amount, "ml", note, startsAt)

    suspend fun enqueueNote(subjectId: Long, note: String, startsAt: String?, sourceScreen: String) =
        enqueueEvent(subjectId, "note", null, null, null, note, startsAt, mapOf("source_screen" to sourceScreen))

    private suspend fun enqueueEvent(
        subjectId: Long, eventType: String, subtype: String?, amount: Double?, unit: String?, note: String, startsAt: String?,
        meta: Map<String, Any?>? = null,
    ): Result<Unit> = io {
        // A null start becomes the current local time, so the op and the local row share one
        // timestamp.
        val op = OpPayload(newOpUuid(), "event_create", eventType = eventType, eventSubtype = subtype, startsAt = startsAt ?: now(),
            amountValue = amount, amountUnit = unit, noteText = note, meta = meta)
        // The row's localId is the op uuid, and it is written as pending before the op is queued,
        // so it shows at once and the ack or a pull can find it by that key.
        database.eventDao().upsert(
            EventEntity(op.opUuid, null, subjectId, eventType, subtype, op.startsAt!!, null, amount, unit, note, gson.toJson(meta.orEmpty()), "pending", now()),
        )
        queue(subjectId, op)
    }

    suspend fun enqueueGrowth(subjectId: Long, weight: Double?, height: Double?, head: Double?, note: String, measuredAt: String?): Result<Unit> = io {
        val op = OpPayload(newOpUuid(), "growth_create", measuredAt = measuredAt ?: now(), weightKg = weight, heightCm = height,
            headCircumferenceCm = head, noteText = note)
        // Same pattern as events: a pending growth row keyed by the op uuid, written before the op
        // is queued.
        database.growthDao().upsert(GrowthEntity(op.opUuid, null, subjectId, op.measuredAt!!, weight, height, head, note, "pending", now()))
        queue(subjectId, op)
    }

    suspend fun enqueueStartInterval(subjectId: Long, eventType: String, note: String, startsAt: String?): Result<Unit> = io {
        val op = OpPayload(newOpUuid(), "interval_start", eventType = eventType, startsAt = startsAt ?: now(), noteText = note)
        // The key "<subjectId>:<eventType>", for example "12:sleep", allows one open interval per
        // subject and type, so starting another replaces the first.
        database.openIntervalDao().upsert(
            OpenIntervalEntity("$subjectId:$eventType", null, subjectId, eventType, op.startsAt!!, note, "{}", "pending", now()),
        )
        queue(subjectId, op)
    }

    suspend fun enqueueCloseInterval(subjectId: Long, eventType: String, endedAt: String?, note: String? = null): Result<Unit> = io {
        // Without a note the interval's own note stays.
        val op = OpPayload(newOpUuid(), "interval_close", eventType = eventType, endedAt = endedAt ?: now(), noteText = note)
        // The closed interval becomes a local event row at once.
        database.openIntervalDao().findByType(subjectId, eventType)?.let {
            // The event keeps the interval's start, takes the close time as its end, and is keyed
            // by the close op's uuid. When no interval is open, no event row is written, but the
            // close op is still queued.
            database.eventDao().upsert(
                EventEntity(op.opUuid, null, subjectId, eventType, null, it.startedAt, op.endedAt, null, null, note ?: it.noteText, it.metaJson, "pending", now()),
            )
        }
        // Runs after the lookup above, which needs the interval's start and note.
        database.openIntervalDao().deleteByType(subjectId, eventType)
        queue(subjectId, op)
    }

    suspend fun enqueueUpdateEvent(
        event: EventEntity, subtype: String?, amount: Double?, unit: String?, note: String, startsAt: String, endsAt: String?,
    ): Result<Unit> = io {
        // Module records never enter the queue. The module name is the second field of the key, so
        // "cclm:contacts:42" is sent to "contacts", and the local row is left unchanged here.
        if (event.localId.startsWith("cclm:")) {
            val body = mapOf("subject_id" to event.subjectId, "id" to event.serverId, "note_text" to note, "starts_at" to startsAt)
            val response = api.childLifeMobileUpdate(bearer(), event.localId.split(':')[1], body)
            if (!response.ok) throw IllegalStateException(response.error)
            return@io
        }
        // The local row changes first and is marked pending, so the edit shows before any sync.
        database.eventDao().updateEditableFields(event.localId, subtype, startsAt, endsAt, amount, unit, note, "pending", now())
        if (event.serverId == null) {
            // Not pushed yet: the queued create carries the edit.
            val create = queuedCreate(event)
            val payload = gson.fromJson(create.payloadJson, OpPayload::class.java)
                .copy(eventSubtype = subtype, startsAt = startsAt, endsAt = endsAt, amountValue = amount, amountUnit = unit, noteText = note)
            // Saved under the create's own op uuid, so it replaces the queued payload instead of
            // adding a second op.
            database.pendingOpDao().upsert(create.copy(payloadJson = gson.toJson(payload)))
        } else {
            // A row the server already knows gets a separate update op that names the server id.
            queue(event.subjectId, OpPayload(newOpUuid(), "event_update", eventType = event.eventType, eventSubtype = subtype, startsAt = startsAt,
                endsAt = endsAt, amountValue = amount, amountUnit = unit, noteText = note, eventId = event.serverId))
        }
    }

    suspend fun enqueueDeleteEvent(event: EventEntity): Result<Unit> = io {
        // As with edits, module records are deleted on the server directly, and the local row is
        // not removed here.
        if (event.localId.startsWith("cclm:")) {
            val body = mapOf("subject_id" to event.subjectId, "id" to event.serverId)
            val response = api.childLifeMobileDelete(bearer(), event.localId.split(':')[1], body)
            if (!response.ok) throw IllegalStateException(response.error)
            return@io
        }
        // Not pushed yet: dropping the queued create is enough.
        if (event.serverId == null) database.pendingOpDao().delete(queuedCreate(event).opUuid)
        else queue(event.subjectId, OpPayload(newOpUuid(), "event_delete", eventId = event.serverId))
        // Removed in both queue cases, so the row is gone from the lists before any sync.
        database.eventDao().deleteByLocalId(event.localId)
    }

    /** The queued create of a row with no server id; any other row fails with no message. */
    private suspend fun queuedCreate(event: EventEntity): PendingOpEntity =
        database.pendingOpDao().find(event.localId)?.takeIf { it.actionName == "event_create" } ?: throw IllegalStateException()

    suspend fun saveChildLifeMobileNote(subjectId: Long, note: String, startsAt: String?, moduleId: String): Result<Unit> = io {
        // No local row is written. The note shows up only after the module is refreshed from the
        // server.
        val body = mapOf("subject_id" to subjectId, "note_text" to note, "starts_at" to (startsAt ?: now()))
        val response = api.childLifeMobileCreate(bearer(), moduleId, body)
        if (!response.ok) throw IllegalStateException(response.error)
    }

    /** Replaces the module's "cclm:<module>:<id>" rows with the server's records. */
    suspend fun refreshChildLifeMobileModule(subjectId: Long, moduleId: String): Result<Unit> = io {
        val response = api.childLifeMobileList(bearer(), subjectId, moduleId)
        if (!response.ok) throw IllegalStateException(response.error)
        // The delete runs only after a good answer, and the "%" wildcard matches every record of
        // this module for the subject, so records removed on the server disappear locally.
        database.eventDao().deleteByLocalIdLike(subjectId, "cclm:$moduleId:%")
        database.eventDao().upsertAll(
            response.records.map {
                // Records are stored as synced note events, with the module added to meta as
                // source_screen. A record without a start time gets the current time.
                EventEntity("cclm:$moduleId:${it.id}", it.id, subjectId, "note", null, it.startsAt ?: now(), null, null, null, it.noteText,
                    gson.toJson(it.meta.orEmpty() + ("source_screen" to moduleId)), "synced", it.updatedAt.orEmpty())
            },
        )
    }

    suspend fun loadGallery(subjectId: Long, scope: String): Result<GalleryLoadResult> = io {
        val response = api.galleryList(bearer(), subjectId, scope = scope)
        if (!response.ok) throw IllegalStateException(response.error)
        // When the server does not echo a scope, the requested one is used.
        GalleryLoadResult(response.items, response.scope ?: scope, response.taggedCount, response.candidateCount, response.canTag)
    }

    suspend fun tagGalleryImage(subjectId: Long, relPath: String): Result<Unit> = io {
        val response = api.galleryTag(bearer(), subjectId, relPath)
        if (!response.ok) throw IllegalStateException(response.error)
    }

    suspend fun untagGalleryImage(subjectId: Long, relPath: String): Result<Unit> = io {
        val response = api.galleryUntag(bearer(), subjectId, relPath)
        if (!response.ok) throw IllegalStateException(response.error)
    }

    suspend fun uploadGalleryImage(subjectId: Long, uri: Uri): Result<Unit> = io {
        val resolver = context.contentResolver
        // The whole file is read into memory before upload. A provider that opens no stream fails
        // the call.
        val bytes = requireNotNull(resolver.openInputStream(uri)).use { it.readBytes() }
        // An unknown type is sent as application/octet-stream, and a uri with no path segment is
        // named "upload".
        upload(subjectId, bytes, resolver.getType(uri) ?: "application/octet-stream", uri.lastPathSegment ?: "upload")
    }

    suspend fun uploadGalleryBitmap(subjectId: Long, bitmap: Bitmap): Result<Unit> = io {
        val out = ByteArrayOutputStream()
        // Encodes the bitmap as JPEG at quality 90 and sends it with a name made from the current
        // time in milliseconds.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        upload(subjectId, out.toByteArray(), "image/jpeg", "photo_${System.currentTimeMillis()}.jpg")
    }

    private suspend fun upload(subjectId: Long, bytes: ByteArray, mimeType: String, fileName: String) {
        // The file goes in a multipart part named "file", and the subject id goes as a plain text
        // part beside it.
        val file = MultipartBody.Part.createFormData("file", fileName, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
        val response = api.galleryUpload(bearer(), subjectId.toString().toRequestBody(), file)
        if (!response.ok) throw IllegalStateException(response.error)
    }

    /** Gives the answer, the flags and the quick replies' texts. */
    suspend fun requestAdvice(subjectId: Long, concern: String, periodDays: Int, question: String): Result<Triple<String, List<String>, List<String>>> = io {
        val response = api.childTrackerAdvice(bearer(), AdviceRequest(subjectId, concern, periodDays, question))
        if (!response.ok) throw IllegalStateException(response.error)
        // quick_replies holds strings or objects with a label or text.
        val replies = (response.quickReplies as? List<*>).orEmpty().mapNotNull { reply ->
            reply as? String ?: (reply as? Map<*, *>)?.let { it["label"] ?: it["text"] } as? String
        }
        // A missing answer or flags list becomes empty.
        Triple(response.answer.orEmpty(), response.flags.orEmpty(), replies)
    }

    /**
     * Theme calls use runCatching directly rather than io(), so they stay on the caller's
     * dispatcher and HTTP error bodies are not turned into messages.
     */
    suspend fun listThemePackages(): Result<List<ThemePackageSummary>> = runCatching { loadThemePackageList() }

    suspend fun applyThemePackage(pkg: ThemePackageSummary): Result<Unit> = runCatching {
        // The package's JSON is read and then stored in AuthStore with its id and name.
        authStore.setCustomTheme(pkg.id, pkg.name, readThemeJson(pkg))
    }

    suspend fun clearThemePackage(): Result<Unit> = runCatching { authStore.clearCustomTheme() }

    /**
     * The observe functions hand out the DAO flows, which emit again whenever sync or an enqueue
     * call changes the tables.
     */
    fun observeSubjects() = database.subjectDao().observeAll()

    fun observeSubject(subjectId: Long) = database.subjectDao().observeOne(subjectId)

    fun observeRecentEvents(subjectId: Long) = database.eventDao().observeRecentForSubject(subjectId)

    fun observeRecentEventsByType(subjectId: Long, eventType: String, limit: Int) =
        database.eventDao().observeRecentForSubjectByType(subjectId, eventType, limit)

    fun observeOpenIntervals(subjectId: Long) = database.openIntervalDao().observeForSubject(subjectId)

    fun observeGrowth(subjectId: Long) = database.growthDao().observeRecentForSubject(subjectId)

    private suspend fun queue(subjectId: Long, op: OpPayload) {
        // Each op is stored as queued with its creation time in milliseconds, no error, and its
        // full payload as JSON, which syncNow parses back for the push.
        database.pendingOpDao().upsert(
            PendingOpEntity(op.opUuid, subjectId, op.action, gson.toJson(op), "queued", System.currentTimeMillis(), null),
        )
        // Every queued op asks for an immediate sync. With REPLACE, a burst of edits leaves one
        // waiting request.
        requestImmediateSync()
    }

    /**
     * Reads the token on every call, so requests made after login or bootstrap use the newest one.
     */
    private suspend fun bearer() = "Bearer ${authFlow.first().token}"

    private fun newOpUuid() = UUID.randomUUID().toString()

    /**
     * Local time with no zone, for example "yyyy-MM-dd HH:mm:ss" text such as midnight as "…
     * 00:00:00". This same format is used for every timestamp the repository writes.
     */
    private fun now(): String = LocalDateTime.now().format(TIMESTAMP)

    /**
     * Runs block off the main thread. An HTTP error whose body carries {"error": "..."} fails with
     * that text.
     */
    private suspend fun <T> io(block: suspend () -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching { block() }.recoverCatching { e ->
            val body = (e as? HttpException)?.response()?.errorBody()?.string() ?: throw e
            // A body like {"error":"x"} fails with message "x". A body that is not JSON, or has no
            // error field, keeps the original HttpException.
            throw IllegalStateException(runCatching { JSONObject(body).getString("error") }.getOrElse { throw e })
        }
    }

    private companion object {
        val TIMESTAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /**
         * Both the periodic and the immediate worker wait for a connected network.
         */
        val NETWORK: Constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }
}
