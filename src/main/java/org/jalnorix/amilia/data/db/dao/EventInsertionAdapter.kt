/*
 * Binds an EventEntity into the 13-placeholder INSERT OR REPLACE for the events table, so an
 * insert replaces any row that clashes on a unique key instead of failing. EventDao_Impl uses it
 * for upsert and upsertAll.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import org.jalnorix.amilia.data.db.entity.EventEntity

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal class EventInsertionAdapter(
  db: RoomDatabase,
) : EntityInsertionAdapter<EventEntity>(db) {
  /**
   * The column list sets the placeholder positions that bind must use, from localId at 1 through
   * updatedAt at 13.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `events` (`localId`,`serverId`,`subjectId`,`eventType`,`eventSubtype`,`startsAt`,`endsAt`,`amountValue`,`amountUnit`,`noteText`,`metaJson`,`syncState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Fills all 13 positions for each entity. Nullable fields get an explicit bindNull, so every
   * position is set on every insert.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: EventEntity) {
    statement.bindString(1, entity.localId)
    val serverId: Long? = entity.serverId
    if (serverId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, serverId)
    }
    statement.bindLong(3, entity.subjectId)
    statement.bindString(4, entity.eventType)
    val eventSubtype: String? = entity.eventSubtype
    if (eventSubtype == null) {
      statement.bindNull(5)
    } else {
      statement.bindString(5, eventSubtype)
    }
    statement.bindString(6, entity.startsAt)
    val endsAt: String? = entity.endsAt
    if (endsAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindString(7, endsAt)
    }
    val amountValue: Double? = entity.amountValue
    if (amountValue == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, amountValue)
    }
    val amountUnit: String? = entity.amountUnit
    if (amountUnit == null) {
      statement.bindNull(9)
    } else {
      statement.bindString(9, amountUnit)
    }
    val noteText: String? = entity.noteText
    if (noteText == null) {
      statement.bindNull(10)
    } else {
      statement.bindString(10, noteText)
    }
    // metaJson, syncState and updatedAt are bound without null checks, so their EventEntity values
    // must be non-null.
    statement.bindString(11, entity.metaJson)
    statement.bindString(12, entity.syncState)
    statement.bindString(13, entity.updatedAt)
  }
}
