/*
 * Room DAO for the events table, serving reactive and one-shot reads of a subject's events,
 * partial updates, upserts and deletes. Flow queries re-emit whenever the events table changes,
 * while suspend methods run once. Updates and deletes match rows by localId or subjectId and
 * return how many rows changed, which is 0 when nothing matched.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

import org.jalnorix.amilia.data.db.entity.EventEntity

@Dao
interface EventDao {
    /**
     * Newest startsAt comes first and limit caps the row count, 220 by default; startsAt is passed
     * around as a String, so the ordering compares text.
     */
    @Query("SELECT * FROM events WHERE subjectId = :subjectId ORDER BY startsAt DESC LIMIT :limit")
    fun observeRecentForSubject(subjectId: Long, limit: Int = 220): Flow<List<EventEntity>>

    @Query("SELECT * FROM events WHERE subjectId = :subjectId AND eventType = :eventType ORDER BY startsAt DESC LIMIT :limit")
    fun observeRecentForSubjectByType(subjectId: Long, eventType: String, limit: Int = 120): Flow<List<EventEntity>>

    /**
     * Returns null when the subject has no event of that type.
     */
    @Query("SELECT * FROM events WHERE subjectId = :subjectId AND eventType = :eventType ORDER BY startsAt DESC LIMIT 1")
    suspend fun latestForSubjectByType(subjectId: Long, eventType: String): EventEntity?

    @Query("SELECT * FROM events WHERE localId = :localId LIMIT 1")
    suspend fun findByLocalId(localId: String): EventEntity?

    @Query("SELECT * FROM events WHERE serverId = :serverId LIMIT 1")
    suspend fun findByServerId(serverId: Long): EventEntity?

    @Query(
        """
        UPDATE events
        SET eventSubtype = :eventSubtype,
            startsAt = :startsAt,
            endsAt = :endsAt,
            amountValue = :amountValue,
            amountUnit = :amountUnit,
            noteText = :noteText,
            syncState = :syncState,
            updatedAt = :updatedAt
        WHERE localId = :localId
        """
    )
    /**
     * Rewrites only the listed columns, leaving localId, serverId, subjectId and eventType as
     * stored; the caller supplies the new syncState and updatedAt.
     */
    suspend fun updateEditableFields(
        localId: String,
        eventSubtype: String?,
        startsAt: String,
        endsAt: String?,
        amountValue: Double?,
        amountUnit: String?,
        noteText: String?,
        syncState: String,
        updatedAt: String,
    ): Int

    /**
     * A null serverId writes NULL into that column.
     */
    @Query(
        """
        UPDATE events
        SET syncState = :syncState,
            serverId = :serverId,
            updatedAt = :updatedAt
        WHERE localId = :localId
        """
    )
    suspend fun markSynced(localId: String, syncState: String, serverId: Long?, updatedAt: String): Int

    @Upsert
    suspend fun upsert(item: EventEntity): Long

    @Upsert
    suspend fun upsertAll(items: List<EventEntity>): List<Long>

    @Query("DELETE FROM events WHERE localId = :localId")
    suspend fun deleteByLocalId(localId: String): Int

    @Query("DELETE FROM events WHERE subjectId = :subjectId")
    suspend fun deleteForSubject(subjectId: Long): Int

    /**
     * localIdLike is a SQL LIKE pattern, so the caller supplies any % or _ wildcards, and the
     * match is confined to the given subject.
     */
    @Query("DELETE FROM events WHERE subjectId = :subjectId AND localId LIKE :localIdLike")
    suspend fun deleteByLocalIdLike(subjectId: Long, localIdLike: String): Int
}
