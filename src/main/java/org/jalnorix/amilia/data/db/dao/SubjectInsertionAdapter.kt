/*
 * Binds a SubjectEntity's seven fields, in column order, into an insert that replaces any
 * conflicting row in subjects.
 */
package org.jalnorix.amilia.data.db.dao

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import org.jalnorix.amilia.data.db.entity.SubjectEntity

public class SubjectInsertionAdapter(
  database: RoomDatabase,
) : EntityInsertionAdapter<SubjectEntity>(database) {
  /**
   * With OR REPLACE, a row whose unique or primary key collides is deleted and the new row
   * inserted, so storing an existing subject again overwrites all its columns.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `subjects` (`serverId`,`displayName`,`birthDate`,`gender`,`avatarPath`,`ageLabel`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

  /**
   * Placeholders are 1-based and follow the column list above, and null optional fields are bound
   * as SQL NULL.
   */
  protected override fun bind(statement: SupportSQLiteStatement, entity: SubjectEntity) {
    statement.bindLong(1, entity.serverId)
    statement.bindString(2, entity.displayName)
    if (entity.birthDate == null) {
      statement.bindNull(3)
    } else {
      statement.bindString(3, entity.birthDate)
    }
    if (entity.gender == null) {
      statement.bindNull(4)
    } else {
      statement.bindString(4, entity.gender)
    }
    if (entity.avatarPath == null) {
      statement.bindNull(5)
    } else {
      statement.bindString(5, entity.avatarPath)
    }
    if (entity.ageLabel == null) {
      statement.bindNull(6)
    } else {
      statement.bindString(6, entity.ageLabel)
    }
    if (entity.updatedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindString(7, entity.updatedAt)
    }
  }
}
