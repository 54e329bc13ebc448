/*
 * Binds a SyncStateEntity into an insert that replaces any conflicting sync_state row.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import org.jalnorix.amilia.data.db.entity.SyncStateEntity

public class SyncStateInsertionAdapter(
  database: RoomDatabase,
) : EntityInsertionAdapter<SyncStateEntity>(database) {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `sync_state` (`subjectId`,`cursor`) VALUES (?,?)"

  /**
   * subjectId goes to placeholder 1 and cursor to placeholder 2, matching the column list; cursor
   * is always bound as a string.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: SyncStateEntity) {
    statement.bindLong(1, entity.subjectId)
    statement.bindString(2, entity.cursor)
  }
}
