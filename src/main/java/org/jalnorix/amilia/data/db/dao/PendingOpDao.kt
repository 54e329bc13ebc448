/*
 * Room DAO for the pending_ops queue: operations are upserted, read oldest-first while their
 * status is 'queued', looked up or re-statused by opUuid, and deleted.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import org.jalnorix.amilia.data.db.entity.PendingOpEntity

@Dao
public interface PendingOpDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsert(item: PendingOpEntity): Long

  /**
   * Ordering by createdAtEpochMs ascending hands back queued operations in creation order, at most
   * limit of them, 100 by default.
   */
  @Query("SELECT * FROM pending_ops WHERE status = 'queued' ORDER BY createdAtEpochMs ASC LIMIT :limit")
  public suspend fun queued(limit: Int = 100): List<PendingOpEntity>

  @Query("SELECT * FROM pending_ops WHERE subjectId = :subjectId AND status = 'queued' ORDER BY createdAtEpochMs ASC LIMIT :limit")
  public suspend fun queuedForSubject(subjectId: Long, limit: Int = 100): List<PendingOpEntity>

  @Query("SELECT * FROM pending_ops WHERE opUuid = :opUuid LIMIT 1")
  public suspend fun find(opUuid: String): PendingOpEntity?

  @Query("UPDATE pending_ops SET status = :status, lastError = :lastError WHERE opUuid = :opUuid")
  public suspend fun updateStatus(
    opUuid: String,
    status: String,
    lastError: String?,
  ): Int

  /**
   * Returns the number of rows removed, or 0 for an unknown opUuid.
   */
  @Query("DELETE FROM pending_ops WHERE opUuid = :opUuid")
  public suspend fun delete(opUuid: String): Int
}
