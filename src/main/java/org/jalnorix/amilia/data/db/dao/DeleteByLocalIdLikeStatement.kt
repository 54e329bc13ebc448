/*
 * Holds the SQL that deletes one subject's events whose localId matches a LIKE pattern, run by
 * deleteByLocalIdLike.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class DeleteByLocalIdLikeStatement(
  db: RoomDatabase,
) : SharedSQLiteStatement(db) {
  public override fun createQuery(): String =
      "DELETE FROM events WHERE subjectId = ? AND localId LIKE ?"
}
