/*
 * Declares storage for per-subject sync state: a replacing insert and a lookup by subjectId.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.jalnorix.amilia.data.db.entity.SyncStateEntity

@Dao
interface SyncStateDao {
 /**
  * Returns the inserted row id; an existing row with a clashing key is replaced.
  */
 @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(state: SyncStateEntity): Long
 @Query("SELECT * FROM sync_state WHERE subjectId = :subjectId LIMIT 1")
 suspend fun get(subjectId: Long): SyncStateEntity?
}
