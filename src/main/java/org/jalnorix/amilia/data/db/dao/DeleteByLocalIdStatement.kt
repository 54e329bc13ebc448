/*
 * Supplies the reusable delete statement that removes every events row whose localId equals the
 * single bound value.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class DeleteByLocalIdStatement(
  db: RoomDatabase,
) : SharedSQLiteStatement(db) {
  public override fun createQuery(): String = "DELETE FROM events WHERE localId = ?"
}
