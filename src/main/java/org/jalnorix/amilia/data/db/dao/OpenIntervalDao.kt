/*
 * Room DAO for open_intervals, whose rows are looked up by subject and event type. It offers a
 * Flow of all of a subject's rows, a lookup of one type, upserts, and deletes by type or by
 * subject.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

import org.jalnorix.amilia.data.db.entity.OpenIntervalEntity

@Dao
interface OpenIntervalDao {
    /**
     * The rows come back in no fixed order, because the query has no ORDER BY.
     */
    @Query("SELECT * FROM open_intervals WHERE subjectId = :subjectId")
    fun observeForSubject(subjectId: Long): Flow<List<OpenIntervalEntity>>

    /**
     * Returns null when no row matches; if several rows share the type, LIMIT 1 with no ORDER BY
     * picks an unspecified one.
     */
    @Query("SELECT * FROM open_intervals WHERE subjectId = :subjectId AND eventType = :eventType LIMIT 1")
    suspend fun findByType(subjectId: Long, eventType: String): OpenIntervalEntity?

    @Upsert
    suspend fun upsert(item: OpenIntervalEntity): Long

    @Upsert
    suspend fun upsertAll(items: List<OpenIntervalEntity>): List<Long>

    /**
     * Removes every row of that type for the subject and returns how many were deleted.
     */
    @Query("DELETE FROM open_intervals WHERE subjectId = :subjectId AND eventType = :eventType")
    suspend fun deleteByType(subjectId: Long, eventType: String): Int

    @Query("DELETE FROM open_intervals WHERE subjectId = :subjectId")
    suspend fun deleteForSubject(subjectId: Long): Int
}
