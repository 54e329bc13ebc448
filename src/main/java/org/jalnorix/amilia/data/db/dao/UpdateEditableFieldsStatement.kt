/*
 * Supplies the reusable UPDATE run by updateEditableFields, which overwrites eight columns of the
 * rows matching localId. Its nine placeholders are bound in text order, with localId last.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class UpdateEditableFieldsStatement(
  db: RoomDatabase,
) : SharedSQLiteStatement(db) {
  public override fun createQuery(): String = """
        UPDATE events
        SET eventSubtype = ?,
            startsAt = ?,
            endsAt = ?,
            amountValue = ?,
            amountUnit = ?,
            noteText = ?,
            syncState = ?,
            updatedAt = ?
        WHERE localId = ?
    """
}
