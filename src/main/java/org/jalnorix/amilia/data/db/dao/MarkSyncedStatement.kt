/*
 * Supplies the reusable UPDATE that sets a row's syncState, serverId and updatedAt by localId,
 * with arguments bound in that order.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class MarkSyncedStatement(
  db: RoomDatabase,
) : SharedSQLiteStatement(db) {
  public override fun createQuery(): String =
      "UPDATE events SET syncState = ?, serverId = ?, updatedAt = ? WHERE localId = ?"
}
