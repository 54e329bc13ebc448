/*
 * Room queries over the subjects table: case-insensitive displayName-sorted reads, once or as a
 * Flow, a lookup by serverId, a replacing bulk insert and a full wipe.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import org.jalnorix.amilia.data.db.entity.SubjectEntity

@Dao
public interface SubjectDao {
  @Query(value = "SELECT * FROM subjects ORDER BY displayName COLLATE NOCASE ASC")
  public fun observeAll(): Flow<List<SubjectEntity>>

  @Query(value = "SELECT * FROM subjects ORDER BY displayName COLLATE NOCASE ASC")
  public suspend fun getAll(): List<SubjectEntity>

  /**
   * Matches serverId, not the row id, and emits null while no row matches.
   */
  @Query(value = "SELECT * FROM subjects WHERE serverId = :subjectId LIMIT 1")
  public fun observeOne(subjectId: Long): Flow<SubjectEntity?>

  /**
   * On a key conflict the old row is replaced; one row id is returned per item.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsertAll(items: List<SubjectEntity>): List<Long>

  @Query(value = "DELETE FROM subjects")
  public suspend fun deleteAll(): Int
}
