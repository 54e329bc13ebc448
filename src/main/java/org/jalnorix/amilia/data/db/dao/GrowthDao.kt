/*
 * Room DAO for the growth table: a Flow of a subject's newest measurements, replace-on-conflict
 * writes, and deletes by subject or localId.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

import org.jalnorix.amilia.data.db.entity.GrowthEntity

@Dao
interface GrowthDao {
    /**
     * Newest measuredAt first, up to 40 rows by default.
     */
    @Query("SELECT * FROM growth WHERE subjectId = :subjectId ORDER BY measuredAt DESC LIMIT :limit")
    fun observeRecentForSubject(subjectId: Long, limit: Int = 40): Flow<List<GrowthEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: GrowthEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GrowthEntity>): List<Long>

    @Query("DELETE FROM growth WHERE subjectId = :subjectId")
    suspend fun deleteForSubject(subjectId: Long): Int

    @Query("DELETE FROM growth WHERE localId = :localId")
    suspend fun deleteByLocalId(localId: String): Int
}
