/*
 * Supplies the reusable delete statement that removes all events rows belonging to the bound
 * subjectId value.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class DeleteForSubjectStatement(
  db: RoomDatabase,
) : SharedSQLiteStatement(db) {
  public override fun createQuery(): String = "DELETE FROM events WHERE subjectId = ?"
}
